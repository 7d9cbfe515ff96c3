/*
 * Holds an algorithm OID and optional parameters, either given directly or read from a decoded
 * SEQUENCE. A new DER SEQUENCE is built from them on each getDERObject call. getInstance lets
 * callers pass either an existing instance or a raw sequence.
 */
package com.mimedex.asn1.x509;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERNull;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DERObjectIdentifier;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER,
 * parameters ANY OPTIONAL }
 */
public class AlgorithmIdentifier
    implements DEREncodable
{

    /**
     * @param parameters the parameters; <code>null</code> is written as NULL.
     */
    public AlgorithmIdentifier(DERObjectIdentifier objectId, DEREncodable parameters)
    {
        this.objectId = objectId;
        this.parameters = parameters;
    }

    public AlgorithmIdentifier(ASN1Sequence seq)
    {
        objectId = (DERObjectIdentifier)seq.getObjectAt(0);
        // A one-element sequence leaves parameters null, which getParameters then reports as
        // absent.
        if(seq.getSize() > 1)
            parameters = seq.getObjectAt(1);
    }

    public static AlgorithmIdentifier getInstance(Object obj)
    {
        if(obj instanceof AlgorithmIdentifier)
            return (AlgorithmIdentifier)obj;
        if(obj instanceof ASN1Sequence)
            return new AlgorithmIdentifier((ASN1Sequence)obj);
        // Any other input, null included, ends here, because instanceof is false for null.
        throw new IllegalArgumentException("Invalid AlgorithmIdentifier");
    }

    public DERObjectIdentifier getObjectId()
    {
        return objectId;
    }

    /**
     * @return the parameters, <code>null</code> if absent.
     */
    public DEREncodable getParameters()
    {
        return parameters;
    }

    public DERObject getDERObject()
    {
        ASN1Sequence seq = new DERConstructedSequence();
        seq.addObject(objectId);
        // Absent parameters are written as an explicit NULL, so a sequence decoded with one
        // element re-encodes with two.
        seq.addObject(parameters == null ? new DERNull() : parameters);
        return seq;
    }

    private DERObjectIdentifier objectId;
    private DEREncodable parameters;
}
