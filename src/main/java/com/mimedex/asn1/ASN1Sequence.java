/*
 * Base of SEQUENCE objects, identifier octet 0x10 | 0x20 = 0x30; getInstance returns null for null
 * and rejects any non-sequence.
 */
package com.mimedex.asn1;

public abstract class ASN1Sequence extends ASN1Constructed
{

    ASN1Sequence()
    {
        super(SEQUENCE | CONSTRUCTED);
    }

    public static ASN1Sequence getInstance(Object obj)
    {
        if(obj == null || (obj instanceof ASN1Sequence))
            return (ASN1Sequence)obj;
        else
            throw new IllegalArgumentException("Invalid ASN1Sequence - " + obj.getClass().getName());
    }
}
