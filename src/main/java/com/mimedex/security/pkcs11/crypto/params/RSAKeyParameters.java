/*
 * Holds an RSA modulus and one exponent, with a flag telling whether that exponent is the private
 * or the public one. All three are set once in the constructor and only read afterwards, and
 * nothing checks them.
 */
package com.mimedex.security.pkcs11.crypto.params;

import java.math.BigInteger;

/**
 * The modulus and one exponent (public or private) of an RSA key.
 */
public class RSAKeyParameters {
    private boolean m_bPrivate;
    private BigInteger m_modulus;
    private BigInteger m_exponent;

    public RSAKeyParameters(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
        m_bPrivate = isPrivate;
        m_modulus = modulus;
        m_exponent = exponent;
    }

    public boolean isPrivate() {
        return m_bPrivate;
    }

    public BigInteger getModulus() {
        return m_modulus;
    }

    public BigInteger getExponent() {
        return m_exponent;
    }
}
