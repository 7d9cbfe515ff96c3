/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.provider.crypto.cipher;

import com.baltimore.jcrypto.provider.crypto.padding.Padding;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Base of block ciphers: the padding, the block size and the state (0, or the Cipher mode it is initialised for).
 * Subclasses supply the array-returning engineUpdate/engineDoFinal; the output-buffer forms are built on them.
 */
public abstract class BlockCipher extends CipherSpi
{
    protected String paddingAlgorithm;
    protected Padding paddingImpl;
    protected int blockSize;
    protected int state;

    /**
     * Accepts PKCS#1 v1.5 padding ("PKCS#1", "PKCS1Padding").
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        if (!padding.equals(Padding.PKCS1) && !padding.equalsIgnoreCase("PKCS1Padding"))
            throw new NoSuchPaddingException(padding + " padding is not provided by the JCRYPTO stand-in");
        paddingAlgorithm = Padding.PKCS1;
        paddingImpl = null;
    }

    protected int engineGetBlockSize()
    {
        return blockSize;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        return copy(engineUpdate(input, inputOffset, inputLen), output, outputOffset);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return copy(engineDoFinal(input, inputOffset, inputLen), output, outputOffset);
    }

    private static int copy(byte[] result, byte[] output, int outputOffset) throws ShortBufferException
    {
        if (output.length - outputOffset < result.length) throw new ShortBufferException(result.length + " bytes needed");
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }
}
