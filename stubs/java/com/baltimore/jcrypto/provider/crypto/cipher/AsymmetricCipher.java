/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.provider.crypto.cipher;

/**
 * Marks a cipher that works with a key pair.
 */
public interface AsymmetricCipher
{
}
