package com.mimedex.asn1.x509;

import com.mimedex.asn1.ASN1OutputStream;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1Set;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DERObjectIdentifier;
import com.mimedex.asn1.DERString;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * Name ::= SEQUENCE OF RelativeDistinguishedName,
 * RelativeDistinguishedName ::= SET OF SEQUENCE { type OBJECT IDENTIFIER, value ANY }
 */
public class X509Name
    implements DEREncodable
{

    private X509Name(ASN1Sequence seq)
    {
        this.seq = seq;
    }

    /**
     * A sequence is wrapped without checking its elements. toString casts them later.
     */
    public static X509Name getInstance(Object obj)
    {
        if(obj instanceof X509Name)
            return (X509Name)obj;
        if(obj instanceof ASN1Sequence)
            return new X509Name((ASN1Sequence)obj);
        throw new IllegalArgumentException("Invalid X509Name");
    }

    /**
     * @return the name in its encoded order, e.g. "C=CZ,O=Bank,CN=John Doe";
     *  several values of one RDN are joined by '+', a value that is not a
     *  string is given as '#' and the hex of its DER encoding.
     */
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        for(Enumeration rdns = seq.getObjects(); rdns.hasMoreElements();)
        {
            if(result.length() > 0)
                result.append(',');
            Enumeration atvs = ((ASN1Set)rdns.nextElement()).getObjects();
            while(atvs.hasMoreElements())
            {
                ASN1Sequence atv = (ASN1Sequence)atvs.nextElement();
                String type = ((DERObjectIdentifier)atv.getObjectAt(0)).getId();
                for(int i = 0; i < SYMBOLS.length; i += 2)
                    if(SYMBOLS[i].equals(type))
                        type = SYMBOLS[i + 1];
                DEREncodable value = atv.getObjectAt(1);
                result.append(type).append('=').append(value instanceof DERString ? ((DERString)value).getString()
                    : "#" + new BigInteger(1, value.getDERObject().toDERBytes(ASN1OutputStream.DER_STREAM)).toString(16));
                if(atvs.hasMoreElements())
                    result.append('+');
            }
        }
        return result.toString();
    }

    public DERObject getDERObject()
    {
        return seq;
    }

    /**
     * Pairs of entries: an OID at an even index, followed by its short name.
     */
    private static final String SYMBOLS[] = {
        "2.5.4.3", "CN", "2.5.4.5", "SERIALNUMBER", "2.5.4.6", "C", "2.5.4.7", "L", "2.5.4.8", "ST",
        "2.5.4.10", "O", "2.5.4.11", "OU", "1.2.840.113549.1.9.1", "E"
    };

    private ASN1Sequence seq;
}
