/*
 * Holds an RSA modulus and public exponent and builds a new DER SEQUENCE of two INTEGERs from them
 * each time getDERObject is called.
 */
package com.mimedex.asn1.x509;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;

import java.math.BigInteger;

/**
 * RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER } (PKCS#1)
 */
public class RSAPublicKeyStructure
    implements DEREncodable
{

    public RSAPublicKeyStructure(BigInteger modulus, BigInteger publicExponent)
    {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    public DERObject getDERObject()
    {
        ASN1Sequence seq = new DERConstructedSequence();
        // The modulus must be added before the exponent for the encoding to match the RSAPublicKey
        // order.
        seq.addObject(new DERInteger(modulus));
        seq.addObject(new DERInteger(publicExponent));
        return seq;
    }

    private BigInteger modulus;
    private BigInteger publicExponent;
}
