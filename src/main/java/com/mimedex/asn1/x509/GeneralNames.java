package com.mimedex.asn1.x509;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;

/**
 * GeneralNames ::= SEQUENCE OF GeneralName
 */
public class GeneralNames
    implements DEREncodable
{

    private GeneralNames(ASN1Sequence seq)
    {
        this.seq = seq;
    }

    public static GeneralNames getInstance(Object obj)
    {
        if(obj instanceof GeneralNames)
            return (GeneralNames)obj;
        if(obj instanceof ASN1Sequence)
            return new GeneralNames((ASN1Sequence)obj);
        throw new IllegalArgumentException("Invalid GeneralNames");
    }

    /**
     * @param tagNo the CHOICE tag, e.g. 1 for rfc822Name, 0 for otherName
     * @return the first name of that kind, <code>null</code> if there is none.
     */
    public GeneralName getElement(int tagNo)
    {
        for(int i = 0; i < seq.getSize(); i++)
        {
            ASN1TaggedObject name = (ASN1TaggedObject)seq.getObjectAt(i);
            if(name.getTagNo() == tagNo)
                return new GeneralName(name);
        }
        return null;
    }

    public DERObject getDERObject()
    {
        return seq;
    }

    private ASN1Sequence seq;
}
