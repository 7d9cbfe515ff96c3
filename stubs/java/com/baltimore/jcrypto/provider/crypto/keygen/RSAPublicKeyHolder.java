/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.provider.crypto.keygen;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA public key read from its X.509 SubjectPublicKeyInfo encoding.
 */
public class RSAPublicKeyHolder implements RSAPublicKey
{
    private final RSAPublicKey key;

    public RSAPublicKeyHolder(byte[] encoded) throws GeneralSecurityException
    {
        key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public BigInteger getModulus()
    {
        return key.getModulus();
    }

    public BigInteger getPublicExponent()
    {
        return key.getPublicExponent();
    }

    public String getAlgorithm()
    {
        return key.getAlgorithm();
    }

    public String getFormat()
    {
        return key.getFormat();
    }

    public byte[] getEncoded()
    {
        return key.getEncoded();
    }
}
