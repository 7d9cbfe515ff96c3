package com.mimedex.asn1;

/**
 * A SEQUENCE, always written in DER.
 */
public class DERConstructedSequence extends ASN1Sequence
{

    public DERConstructedSequence()
    {
    }
}
