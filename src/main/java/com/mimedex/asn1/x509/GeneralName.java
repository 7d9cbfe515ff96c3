package com.mimedex.asn1.x509;

import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;

/**
 * One GeneralName (RFC 5280), a CHOICE told apart by its context tag:
 * otherName [0], rfc822Name [1], dNSName [2], ...
 */
public class GeneralName
    implements DEREncodable
{

    GeneralName(ASN1TaggedObject tagged)
    {
        this.tagged = tagged;
    }

    /**
     * @return the content as decoded: the octets of an IA5String choice as a
     *  DEROctetString, the SEQUENCE of an otherName.
     */
    public DEREncodable getName()
    {
        return tagged.getObject();
    }

    public DERObject getDERObject()
    {
        return tagged;
    }

    private ASN1TaggedObject tagged;
}
