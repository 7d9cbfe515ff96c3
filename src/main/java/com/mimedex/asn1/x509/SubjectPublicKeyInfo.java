package com.mimedex.asn1.x509;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.DERBitString;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;

/**
 * SubjectPublicKeyInfo ::= SEQUENCE { algorithm AlgorithmIdentifier,
 * subjectPublicKey BIT STRING }
 */
public class SubjectPublicKeyInfo
    implements DEREncodable
{

    /**
     * @param publicKey the key, put DER encoded into the BIT STRING.
     */
    public SubjectPublicKeyInfo(AlgorithmIdentifier algId, DEREncodable publicKey)
    {
        this.algId = algId;
        this.publicKey = publicKey;
    }

    public DERObject getDERObject()
    {
        ASN1Sequence seq = new DERConstructedSequence();
        seq.addObject(algId);
        seq.addObject(new DERBitString(publicKey));
        return seq;
    }

    private AlgorithmIdentifier algId;
    private DEREncodable publicKey;
}
