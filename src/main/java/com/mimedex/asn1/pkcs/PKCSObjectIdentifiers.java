/*
 * Each constant is encoded once, when the interface is first used; equal identifiers compare equal
 * by their octets. The common prefix 1.2.840.113549 encodes as 2A 86 48 86 F7 0D, since 113549 =
 * 6*16384 + 119*128 + 13 gives the base-128 digits 86 F7 0D.
 */
package com.mimedex.asn1.pkcs;

import com.mimedex.asn1.DERObjectIdentifier;

/**
 * Object identifiers of PKCS#1, #5, #7, #9 and #12 (RSA Laboratories) and of
 * the block ciphers the devices offer.
 */
public interface PKCSObjectIdentifiers
{
    /**
     * PKCS#1 arc 1.1: the RSA key type, then RSA signatures, each named by its hash.
     */
    public static final DERObjectIdentifier rsaEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.1");
    public static final DERObjectIdentifier md2WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.2");
    public static final DERObjectIdentifier md5WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.4");
    public static final DERObjectIdentifier sha1WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.5");
    public static final DERObjectIdentifier sha256WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.11");
    public static final DERObjectIdentifier sha384WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.12");
    public static final DERObjectIdentifier sha512WithRSAEncryption = new DERObjectIdentifier("1.2.840.113549.1.1.13");

    /**
     * Digest algorithms under arc 2.
     */
    public static final DERObjectIdentifier md2 = new DERObjectIdentifier("1.2.840.113549.2.2");
    public static final DERObjectIdentifier md5 = new DERObjectIdentifier("1.2.840.113549.2.5");

    /**
     * Encryption algorithms under arc 3: RC2 and triple DES in CBC mode.
     */
    public static final DERObjectIdentifier RC2_CBC = new DERObjectIdentifier("1.2.840.113549.3.2");
    public static final DERObjectIdentifier des_EDE3_CBC = new DERObjectIdentifier("1.2.840.113549.3.7");
    /** IDEA in CBC mode (Ascom, RFC 3058). */
    public static final DERObjectIdentifier idea_CBC = new DERObjectIdentifier("1.3.6.1.4.1.188.7.1.1.2");
    /**
     * The provider's IDEA_XEX3/CBC cipher. Its registered value is not known here:
     * this is a UUID-based identifier (2.25, ITU-T X.667), which cannot collide
     * with a standard one.
     */
    public static final DERObjectIdentifier idea_XEX3_CBC = new DERObjectIdentifier("2.25.134433302810942743177360012873521104020");

    /**
     * PKCS#7 content types under arc 1.7, numbered 1 to 5.
     */
    public static final DERObjectIdentifier data = new DERObjectIdentifier("1.2.840.113549.1.7.1");
    public static final DERObjectIdentifier signedData = new DERObjectIdentifier("1.2.840.113549.1.7.2");
    public static final DERObjectIdentifier envelopedData = new DERObjectIdentifier("1.2.840.113549.1.7.3");
    public static final DERObjectIdentifier signedAndEnvelopedData = new DERObjectIdentifier("1.2.840.113549.1.7.4");
    public static final DERObjectIdentifier digestedData = new DERObjectIdentifier("1.2.840.113549.1.7.5");

    /**
     * PKCS#9 attributes under arc 1.9: the signed attributes content type and message digest, then
     * the X.509 certificate type used inside a PKCS#12 certificate bag.
     */
    public static final DERObjectIdentifier pkcs_9_at_contentType = new DERObjectIdentifier("1.2.840.113549.1.9.3");
    public static final DERObjectIdentifier messageDigest = new DERObjectIdentifier("1.2.840.113549.1.9.4");
    public static final DERObjectIdentifier x509certType = new DERObjectIdentifier("1.2.840.113549.1.9.22.1");

    /**
     * PKCS#12 bag type for a certificate.
     */
    public static final DERObjectIdentifier certBag = new DERObjectIdentifier("1.2.840.113549.1.12.10.1.3");
}
