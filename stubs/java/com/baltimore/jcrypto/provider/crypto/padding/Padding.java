/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.provider.crypto.padding;

import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.NoSuchPaddingException;

/**
 * A padding scheme for a k-byte block. The stand-in has PKCS#1 v1.5 (RFC 8017, 7.2 and 8.2):
 * a block is 00 || BT || PS || 00 || data, with BT 01 and PS of 0xFF bytes,
 * or BT 02 and PS of random non-zero bytes; PS is at least 8 bytes.
 */
public abstract class Padding
{
    /** The name of PKCS#1 v1.5 padding. */
    public static final String PKCS1 = "PKCS#1";

    /**
     * @param name "PKCS#1"
     */
    public static Padding getInstance(String name) throws NoSuchPaddingException
    {
        if (!PKCS1.equals(name)) throw new NoSuchPaddingException(name + " padding is not provided by the JCRYPTO stand-in");
        return new PKCS1v15();
    }

    /**
     * @param blockSize the block size k in bytes
     * @param type2 true for block type 02 (random), false for block type 01 (0xFF)
     */
    public abstract void initialize(int blockSize, boolean type2);

    public abstract void setRandomGenerator(SecureRandom random);

    /** @return the number of bytes the padding adds at least */
    public abstract int padMinLength();

    /**
     * Pads data into block (k bytes).
     * @return the padded block
     */
    public abstract byte[] pad(byte[] data, byte[] block);

    /**
     * @return the data of a padded block
     */
    public abstract byte[] unpad(byte[] block) throws BadPaddingException;

    private static final class PKCS1v15 extends Padding
    {
        private int k;
        private byte type;
        private SecureRandom random;

        public void initialize(int blockSize, boolean type2)
        {
            k = blockSize;
            type = (byte) (type2 ? 2 : 1);
        }

        public void setRandomGenerator(SecureRandom random)
        {
            this.random = random;
        }

        public int padMinLength()
        {
            return 11;
        }

        public byte[] pad(byte[] data, byte[] block)
        {
            if (data.length > k - 11) throw new IllegalArgumentException("data of " + data.length + " bytes too long for a " + k + "-byte block");
            if (block == null || block.length != k) block = new byte[k];
            int ps = k - 3 - data.length;
            block[0] = 0;
            block[1] = type;
            if (type == 1)
            {
                java.util.Arrays.fill(block, 2, 2 + ps, (byte) 0xFF);
            }
            else
            {
                byte[] one = new byte[1];
                for (int i = 2; i < 2 + ps; i++)
                {
                    do random.nextBytes(one); while (one[0] == 0);
                    block[i] = one[0];
                }
            }
            block[2 + ps] = 0;
            System.arraycopy(data, 0, block, 3 + ps, data.length);
            return block;
        }

        public byte[] unpad(byte[] block) throws BadPaddingException
        {
            if (block.length != k || block[0] != 0 || block[1] != type) throw new BadPaddingException("not a PKCS#1 block of type " + type);
            int i = 2;
            while (i < k && block[i] != 0)
            {
                if (type == 1 && block[i] != (byte) 0xFF) throw new BadPaddingException("PKCS#1 type 1 padding byte is not 0xFF");
                i++;
            }
            if (i == k || i < 10) throw new BadPaddingException("PKCS#1 padding too short or not terminated");
            byte[] data = new byte[k - i - 1];
            System.arraycopy(block, i + 1, data, 0, data.length);
            return data;
        }
    }
}
