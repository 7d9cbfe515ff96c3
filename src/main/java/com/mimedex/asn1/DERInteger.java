/*
 * An INTEGER kept as two's-complement contents octets: the constructors store
 * BigInteger.toByteArray, the shortest signed form, e.g. 128 gives 00 80, and getValue reads them
 * back. getInstance also accepts DEREnumerated.
 */
package com.mimedex.asn1;

import java.math.BigInteger;

public class DERInteger extends DERGeneric
{

    public DERInteger(int value)
    {
        this(BigInteger.valueOf(value));
    }

    public DERInteger(BigInteger value)
    {
        super(INTEGER, value.toByteArray());
    }

    DERInteger(int tag, byte bytes[])
    {
        super(tag, bytes);
    }

    public static DERInteger getInstance(Object obj)
    {
        if(obj instanceof DERInteger)
            return (DERInteger)obj;
        else
            throw new IllegalArgumentException("Invalid DERInteger - " + (obj == null ? null : obj.getClass().getName()));
    }

    public BigInteger getValue()
    {
        return new BigInteger(bytes);
    }
}
