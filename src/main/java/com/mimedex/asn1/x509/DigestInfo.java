/*
 * Wraps a decoded DigestInfo SEQUENCE and reads its two fields by position on each call. Element 0
 * is turned into an AlgorithmIdentifier, and element 1 is cast to an OCTET STRING to give the
 * digest bytes. The sequence itself is returned as the DER form.
 */
package com.mimedex.asn1.x509;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;

/**
 * DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier,
 * digest OCTET STRING } (PKCS#1)
 */
public class DigestInfo
    implements DEREncodable
{

    private DigestInfo(ASN1Sequence seq)
    {
        this.seq = seq;
    }

    public static DigestInfo getInstance(Object obj)
    {
        if(obj instanceof DigestInfo)
            return (DigestInfo)obj;
        if(obj instanceof ASN1Sequence)
            return new DigestInfo((ASN1Sequence)obj);
        throw new IllegalArgumentException("Invalid DigestInfo");
    }

    public AlgorithmIdentifier getAlgorithmId()
    {
        // Goes through AlgorithmIdentifier.getInstance, so a first element that is not a sequence
        // throws IllegalArgumentException.
        return AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
    }

    public byte[] getDigest()
    {
        return ((ASN1OctetString)seq.getObjectAt(1)).getOctets();
    }

    public DERObject getDERObject()
    {
        return seq;
    }

    private ASN1Sequence seq;
}
