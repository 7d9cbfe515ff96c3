/*
 * PKCS#11 attribute type codes shared by the template classes, which implement this interface to
 * use the names unqualified; interface fields are implicitly public, static and final.
 */
package com.mimedex.security.pkcs11.templates;

/**
 * Attribute types (CKA_xxx) used by the templates.
 */
public interface ckObjectTemplateConstants {
    /**
     * The values follow the PKCS#11 CKA_ numbering, so a changed value names a different attribute
     * to the token.
     */
    static final int CKA_CLASS = 0x0;
    static final int CKA_TOKEN = 0x1;
    static final int CKA_PRIVATE = 0x2;
    static final int CKA_LABEL = 0x3;
    static final int CKA_CERTIFICATE_TYPE = 0x80;
    static final int CKA_KEY_TYPE = 0x100;
    static final int CKA_SUBJECT = 0x101;
    static final int CKA_ID = 0x102;
    static final int CKA_SENSITIVE = 0x103;
    static final int CKA_ENCRYPT = 0x104;
    static final int CKA_DECRYPT = 0x105;
    static final int CKA_WRAP = 0x106;
    static final int CKA_UNWRAP = 0x107;
    static final int CKA_SIGN = 0x108;
    static final int CKA_VERIFY = 0x10A;
    static final int CKA_DERIVE = 0x10C;
    /**
     * The RSA key component attributes, CKA_MODULUS to CKA_COEFFICIENT, take consecutive codes
     * 0x120 to 0x128.
     */
    static final int CKA_MODULUS = 0x120;
    static final int CKA_MODULUS_BITS = 0x121;
    static final int CKA_PUBLIC_EXPONENT = 0x122;
    static final int CKA_PRIVATE_EXPONENT = 0x123;
    static final int CKA_PRIME_1 = 0x124;
    static final int CKA_PRIME_2 = 0x125;
    static final int CKA_EXPONENT_1 = 0x126;
    static final int CKA_EXPONENT_2 = 0x127;
    static final int CKA_COEFFICIENT = 0x128;
    static final int CKA_EXTRACTABLE = 0x162;
    static final int CKA_LOCAL = 0x163;
    static final int CKA_MODIFIABLE = 0x170;
}
