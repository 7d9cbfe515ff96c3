package com.mimedex.asn1;

/**
 * A SET, always written in DER and in the order of its elements.
 */
public class DERConstructedSet extends ASN1Set
{

    public DERConstructedSet()
    {
    }
}
