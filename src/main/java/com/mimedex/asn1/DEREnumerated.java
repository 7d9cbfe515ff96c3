/*
 * An INTEGER-shaped value stored under tag 0x0a; getInstance accepts only this class and names any
 * other class, or null.
 */
package com.mimedex.asn1;

public class DEREnumerated extends DERInteger
{

    DEREnumerated(byte bytes[])
    {
        super(ENUMERATED, bytes);
    }

    public static DEREnumerated getInstance(Object obj)
    {
        if(obj instanceof DEREnumerated)
            return (DEREnumerated)obj;
        else
            throw new IllegalArgumentException("Invalid DEREnumerated - " + (obj == null ? null : obj.getClass().getName()));
    }
}
