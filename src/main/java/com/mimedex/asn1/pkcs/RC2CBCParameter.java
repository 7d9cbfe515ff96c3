/*
 * Reads the fields of a decoded RC2-CBC parameter SEQUENCE by position and hands the same sequence
 * back as its DER form, so it re-encodes unchanged.
 */
package com.mimedex.asn1.pkcs;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;

import java.math.BigInteger;

/**
 * RC2-CBCParameter ::= SEQUENCE { rc2ParameterVersion INTEGER OPTIONAL,
 * iv OCTET STRING } (RFC 2268).
 */
public class RC2CBCParameter
    implements DEREncodable
{

    public RC2CBCParameter(ASN1Sequence seq)
    {
        this.seq = seq;
    }

    /**
     * @return the version, or <code>null</code> if absent.
     */
    public BigInteger getRC2ParameterVersion()
    {
        // Two elements mean the first is the INTEGER version; a one-element sequence carries only
        // the IV, so null is returned.
        return seq.getSize() > 1 ? ((DERInteger)seq.getObjectAt(0)).getValue() : null;
    }

    public byte[] getIV()
    {
        return ((ASN1OctetString)seq.getObjectAt(seq.getSize() - 1)).getOctets();
    }

    public DERObject getDERObject()
    {
        return seq;
    }

    private ASN1Sequence seq;
}
