/*
 * Wraps a decoded AuthorityKeyIdentifier SEQUENCE without reading any of its fields. getInstance
 * accepts an existing instance or a raw ASN1Sequence and rejects anything else, including null.
 * getDERObject returns that same sequence.
 */
package com.mimedex.asn1.x509;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;

/**
 * AuthorityKeyIdentifier ::= SEQUENCE { keyIdentifier [0] OPTIONAL,
 * authorityCertIssuer [1] OPTIONAL, authorityCertSerialNumber [2] OPTIONAL }
 */
public class AuthorityKeyIdentifier
    implements DEREncodable
{

    /**
     * Private, so instances come only through getInstance.
     */
    private AuthorityKeyIdentifier(ASN1Sequence seq)
    {
        this.seq = seq;
    }

    public static AuthorityKeyIdentifier getInstance(Object obj)
    {
        if(obj instanceof AuthorityKeyIdentifier)
            return (AuthorityKeyIdentifier)obj;
        if(obj instanceof ASN1Sequence)
            return new AuthorityKeyIdentifier((ASN1Sequence)obj);
        throw new IllegalArgumentException("Invalid AuthorityKeyIdentifier");
    }

    public DERObject getDERObject()
    {
        return seq;
    }

    private ASN1Sequence seq;
}
