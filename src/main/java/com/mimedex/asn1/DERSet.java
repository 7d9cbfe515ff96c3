/*
 * SET that always reports its DER length, built empty or from one element; getSequence returns its
 * first element cast to DERObject.
 */
package com.mimedex.asn1;

public class DERSet extends DERConstructedSet
{

    DERSet()
    {
    }

    public int toDERLength(int streamType)
    {
        return super.toDERLength(ASN1OutputStream.DER_STREAM);
    }

    public DERSet(DEREncodable obj)
    {
        addObject(obj);
    }

    public DERObject getSequence()
    {
        return (DERObject)getObjectAt(0);
    }
}
