/*
 * Converts between an OID's dotted text and its contents octets: each arc is written in base 128,
 * high digits first, with 0x80 set on every octet but the last, and the first two arcs merge into
 * 40*first+second. The string constructor keeps the given text for getId and toString, while the
 * byte constructor rebuilds it from the octets.
 */
package com.mimedex.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.StringTokenizer;

public class DERObjectIdentifier extends DERGeneric
{

    /**
     * @param identifier the dotted form, e.g. "1.2.840.113549.1.7.2"
     */
    public DERObjectIdentifier(String identifier)
    {
        super(OBJECT_IDENTIFIER, toBytes(identifier));
        this.identifier = identifier;
    }

    DERObjectIdentifier(byte bytes[])
    {
        super(OBJECT_IDENTIFIER, bytes);
        StringBuffer id = new StringBuffer();
        BigInteger value = BigInteger.ZERO;
        for(int i = 0; i < bytes.length; i++)
        {
            // Seven bits per octet accumulate until an octet without 0x80 ends the arc; BigInteger
            // keeps arcs beyond long range exact.
            value = value.shiftLeft(7).or(BigInteger.valueOf(bytes[i] & 0x7f));
            if((bytes[i] & 0x80) != 0)
                continue;
            if(id.length() == 0)
            {
                // the first subidentifier carries the first two arcs
                int first = value.compareTo(BigInteger.valueOf(80)) < 0 ? value.intValue() / 40 : 2;
                // E.g. 42 gives 1.2 and 96 gives 2.16; from 80 up, the first arc is 2 and the
                // remainder all goes to the second.
                id.append(first).append('.').append(value.subtract(BigInteger.valueOf(first * 40)));
            } else
            {
                id.append('.').append(value);
            }
            value = BigInteger.ZERO;
        }
        identifier = id.toString();
    }

    public static DERObjectIdentifier getInstance(Object obj)
    {
        if(obj instanceof DERObjectIdentifier)
            return (DERObjectIdentifier)obj;
        else
            throw new IllegalArgumentException("Invalid DERObjectIdentifier - " + (obj == null ? null : obj.getClass().getName()));
    }

    public String getId()
    {
        return identifier;
    }

    public String toString()
    {
        return identifier;
    }

    private static byte[] toBytes(String identifier)
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        StringTokenizer tok = new StringTokenizer(identifier, ".");
        // E.g. 1.2.840: 1*40+2 = 42 is written 2A, then 840 = 6*128+72 is written 86 48. Text with
        // fewer than two arcs makes nextToken throw.
        BigInteger first = new BigInteger(tok.nextToken()).multiply(BigInteger.valueOf(40));
        BigInteger value = first.add(new BigInteger(tok.nextToken()));
        while(true)
        {
            // (bitLength-1)/7 is the index of the highest 7-bit group; 0 has bitLength 0, so i is
            // 0 and one octet 00 is written.
            for(int i = (value.bitLength() - 1) / 7; i >= 0; i--)
                bOut.write(value.shiftRight(7 * i).intValue() & 0x7f | (i > 0 ? 0x80 : 0));
            if(!tok.hasMoreTokens())
                break;
            value = new BigInteger(tok.nextToken());
        }
        return bOut.toByteArray();
    }

    private final String identifier;
}
