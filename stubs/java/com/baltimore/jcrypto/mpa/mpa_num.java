/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.mpa;

import java.math.BigInteger;

/**
 * A mutable non-negative big integer for RSA arithmetic.
 */
public class mpa_num
{
    private BigInteger value;

    public mpa_num(int value)
    {
        this.value = BigInteger.valueOf(value);
    }

    public static mpa_num convertTompa_num(BigInteger value)
    {
        mpa_num num = new mpa_num(0);
        num.value = value;
        return num;
    }

    /**
     * out = base^exp mod mod (out may be base).
     */
    public static void mpa_expm(mpa_num base, mpa_num exp, mpa_num mod, mpa_num out)
    {
        out.value = base.value.modPow(exp.value, mod.value);
    }

    /**
     * out = in^d mod pq by the Chinese remainder theorem, with dp = d mod (p-1), dq = d mod (q-1) and u = q^-1 mod p.
     */
    public static void mpa_crt(mpa_num in, mpa_num p, mpa_num q, mpa_num dp, mpa_num dq, mpa_num u, mpa_num out)
    {
        BigInteger mp = in.value.modPow(dp.value, p.value);
        BigInteger mq = in.value.modPow(dq.value, q.value);
        BigInteger h = u.value.multiply(mp.subtract(mq)).mod(p.value);
        out.value = mq.add(h.multiply(q.value));
    }

    public boolean mpa_equal(mpa_num other)
    {
        return value.equals(other.value);
    }

    public int mpa_bits()
    {
        return value.bitLength();
    }

    /**
     * @return -1, 0 or 1 as this is less than, equal to or greater than other
     */
    public int mpa_cmp(mpa_num other)
    {
        return value.compareTo(other.value);
    }

    /**
     * Sets the value from unsigned big-endian bytes.
     */
    public void mpa_make(byte[] bytes)
    {
        value = new BigInteger(1, bytes);
    }

    /**
     * Writes the value big-endian, left-padded with zeros to len bytes, into buf.
     * @return buf
     */
    public byte[] mpa_getbytearray(byte[] buf, int len)
    {
        byte[] bytes = value.toByteArray();
        int skip = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
        int n = bytes.length - skip;
        if (n > len) throw new IllegalArgumentException("number needs " + n + " bytes, only " + len + " given");
        java.util.Arrays.fill(buf, 0, len - n, (byte) 0);
        System.arraycopy(bytes, skip, buf, len - n, n);
        return buf;
    }
}
