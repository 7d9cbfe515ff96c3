/*
 * Builds the attribute template for an RSA private key: either the default attributes for creating
 * one on the token, or an empty start to which callers add the key's components, each stored as a
 * byte array under its CKA_ attribute in the inherited m_template list.
 */
package com.mimedex.security.pkcs11.templates;

import com.mimedex.security.pkcs11.ckCore.ckKeyType;
import com.mimedex.security.pkcs11.ckCore.ckObjectClass;

import java.io.Serializable;

public class ckRSAPrivateKeyTemplate extends ckPrivateKeyTemplate implements Serializable {
    /**
     * @param withDefaults true for the attributes of a new RSA private key on the token
     *        (class, key type, token, private, modifiable, not derive); false for an empty template
     */
    public ckRSAPrivateKeyTemplate(boolean withDefaults) {
        // Otherwise the constructor adds nothing, leaving callers to build the template.
        if (withDefaults == true) {
            addClass(ckObjectClass.CKO_PRIVATE_KEY);
            addKeyType(ckKeyType.CKK_RSA);
            addToken(true);
            addPrivate(true);
            addModifiable(true);
            addDerive(false);
        }
    }

    /**
     * Coefficient, the two exponents and the two primes are the CRT values; modulus and public
     * exponent form the key's public part.
     */
    public void addCoefficient(byte[] coefficient) {
        m_template.add(CKA_COEFFICIENT, coefficient);
    }

    public void addExponent1(byte[] exponent1) {
        m_template.add(CKA_EXPONENT_1, exponent1);
    }

    public void addExponent2(byte[] exponent2) {
        m_template.add(CKA_EXPONENT_2, exponent2);
    }

    public void addModulus(byte[] modulus) {
        m_template.add(CKA_MODULUS, modulus);
    }

    public void addPrime1(byte[] prime1) {
        m_template.add(CKA_PRIME_1, prime1);
    }

    public void addPrime2(byte[] prime2) {
        m_template.add(CKA_PRIME_2, prime2);
    }

    public void addPrivateExponent(byte[] privateExponent) {
        m_template.add(CKA_PRIVATE_EXPONENT, privateExponent);
    }

    public void addPublicExponent(byte[] publicExponent) {
        m_template.add(CKA_PUBLIC_EXPONENT, publicExponent);
    }
}
