/*
 * Wraps the OCTET STRING of a subject key identifier. getInstance takes an existing instance or an
 * ASN1OctetString and rejects any other input, null included.
 */
package com.mimedex.asn1.x509;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;

/**
 * SubjectKeyIdentifier ::= OCTET STRING
 */
public class SubjectKeyIdentifier
    implements DEREncodable
{

    private SubjectKeyIdentifier(ASN1OctetString keyIdentifier)
    {
        this.keyIdentifier = keyIdentifier;
    }

    public static SubjectKeyIdentifier getInstance(Object obj)
    {
        if(obj instanceof SubjectKeyIdentifier)
            return (SubjectKeyIdentifier)obj;
        if(obj instanceof ASN1OctetString)
            return new SubjectKeyIdentifier((ASN1OctetString)obj);
        throw new IllegalArgumentException("Invalid SubjectKeyIdentifier");
    }

    public byte[] getKeyIdentifier()
    {
        return keyIdentifier.getOctets();
    }

    public DERObject getDERObject()
    {
        // The wrapped OCTET STRING is itself the DER form, so re-encoding reproduces the decoded
        // value.
        return keyIdentifier;
    }

    private ASN1OctetString keyIdentifier;
}
