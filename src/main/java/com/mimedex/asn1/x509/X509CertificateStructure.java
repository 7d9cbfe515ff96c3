/*
 * Wraps a decoded certificate SEQUENCE and reads tbsCertificate fields by position, shifting past
 * the optional version tag found at construction. The outer sequence is returned unchanged as its
 * DER form.
 */
package com.mimedex.asn1.x509;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;

/**
 * Certificate ::= SEQUENCE { tbsCertificate, signatureAlgorithm, signature },
 * tbsCertificate ::= SEQUENCE { version [0] OPTIONAL, serialNumber, signature,
 * issuer, ... }. Kept as decoded, so it re-encodes unchanged.
 */
public class X509CertificateStructure
    implements DEREncodable
{

    private X509CertificateStructure(ASN1Sequence seq)
    {
        this.seq = seq;
        tbs = (ASN1Sequence)seq.getObjectAt(0);
        // A tagged first element is taken as the version and shifts every later field by one. With
        // a version, the serial is element 1 and the issuer element 3; without one, they are
        // elements 0 and 2.
        first = tbs.getObjectAt(0) instanceof ASN1TaggedObject ? 1 : 0;
    }

    public static X509CertificateStructure getInstance(Object obj)
    {
        if(obj instanceof X509CertificateStructure)
            return (X509CertificateStructure)obj;
        if(obj instanceof ASN1Sequence)
            return new X509CertificateStructure((ASN1Sequence)obj);
        throw new IllegalArgumentException("Invalid X509CertificateStructure");
    }

    public DERInteger getSerialNumber()
    {
        return (DERInteger)tbs.getObjectAt(first);
    }

    public X509Name getIssuer()
    {
        return X509Name.getInstance(tbs.getObjectAt(first + 2));
    }

    public DERObject getDERObject()
    {
        return seq;
    }

    private ASN1Sequence seq;
    private ASN1Sequence tbs;
    private int first;
}
