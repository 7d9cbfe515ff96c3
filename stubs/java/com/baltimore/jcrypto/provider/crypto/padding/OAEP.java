/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.provider.crypto.padding;

/**
 * OAEP padding. The stand-in has no implementation: the cipher's engineSetPadding refuses "OAEP".
 */
public abstract class OAEP extends Padding
{
    /**
     * @param mgf mask generation function, e.g. "MGF1/SHA-1"
     * @param hash hash function name
     * @param p encoding parameters
     */
    public abstract void initialize(String mgf, String hash, byte[] p);
}
