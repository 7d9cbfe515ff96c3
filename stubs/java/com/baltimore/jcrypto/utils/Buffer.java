/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.utils;

import java.nio.charset.Charset;

/**
 * A growable first-in first-out byte buffer. A passphrase is held as its UTF-8 bytes.
 */
public class Buffer
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private byte[] buf;
    private int count;

    public Buffer(int capacity)
    {
        buf = new byte[Math.max(capacity, 16)];
    }

    public Buffer(String passphrase)
    {
        this(0);
        addToBuf(passphrase.getBytes(UTF8));
    }

    public int size()
    {
        return count;
    }

    public void addToBuf(byte[] data)
    {
        addToBuf(data, 0, data.length);
    }

    public void addToBuf(byte[] data, int offset, int len)
    {
        if (count + len > buf.length) buf = java.util.Arrays.copyOf(buf, Math.max(count + len, 2 * buf.length));
        System.arraycopy(data, offset, buf, count, len);
        count += len;
    }

    /**
     * Moves bytes from the front of the buffer into dst, leaving remaining bytes in the buffer.
     */
    public void flushBuf(byte[] dst, int remaining)
    {
        int n = count - remaining;
        System.arraycopy(buf, 0, dst, 0, n);
        System.arraycopy(buf, n, buf, 0, remaining);
        count = remaining;
    }

    /**
     * Moves the front dst.length bytes of the buffer into dst.
     */
    public void flushBuf(byte[] dst)
    {
        flushBuf(dst, count - dst.length);
    }

    /**
     * @return a copy of the bytes held, exactly size() of them
     */
    public byte[] getBuf()
    {
        return java.util.Arrays.copyOf(buf, count);
    }
}
