/*
 * Wraps an RSA public key's modulus and exponent in an RSAKeyParameters object and exposes them
 * through the standard RSAPublicKey interface. Alongside the key it carries a token object ID, a
 * label and a p11Session, none of which affect the key value or its encoding. getEncoded builds
 * the X.509 SubjectPublicKeyInfo DER bytes from the stored modulus and exponent on each call.
 */
package com.mimedex.security.pkcs11.provider.keys;

import com.mimedex.asn1.DEROutputStream;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.AlgorithmIdentifier;
import com.mimedex.asn1.x509.RSAPublicKeyStructure;
import com.mimedex.asn1.x509.SubjectPublicKeyInfo;
import com.mimedex.security.pkcs11.crypto.params.RSAKeyParameters;
import com.mimedex.security.pkcs11.provider.p11Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 *  This object holds the passed <b>PublicKey</b> object for a given private key stored in an existing Token
 *  Holder objects are used for provider's PublicKey operations
 */
public class p11RSA_PublicKeyHolder implements RSAPublicKey {

    //
    // Constructors
    //
    public p11RSA_PublicKeyHolder(BigInteger modulus, BigInteger exponent) {
        m_RSAKeyParameters = new RSAKeyParameters(false,modulus, exponent);
    }    
    
    /**
     * ID is cloned, so it must be non-null or a NullPointerException is thrown; later changes to
     * the caller's array do not reach this holder.
     */
    public p11RSA_PublicKeyHolder(BigInteger modulus, BigInteger exponent, byte[] ID, String label) {
        m_RSAKeyParameters = new RSAKeyParameters(false, modulus, exponent);
        ckaID = ID.clone();
        ckaLABEL = label;
    }


    //
    // Interface implementations
    // 

    // Key
    public byte[] getEncoded() {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DEROutputStream dOut = new DEROutputStream(bOut);
        // The algorithm identifier is rsaEncryption with null parameters, and the key body is the
        // DER form of the modulus and exponent pair.
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null),
                                                             (new RSAPublicKeyStructure(getModulus(), getPublicExponent())).getDERObject());
                          
        try {
            dOut.writeObject(info);
            // Closing before toByteArray ensures all DER output has reached the byte buffer.
            dOut.close();
        } catch (IOException e) {
            // The IOException is rethrown unchecked because getEncoded cannot declare a checked
            // exception under the Key interface.
            throw new RuntimeException("Error encoding RSA public key");
        }
        return bOut.toByteArray();
}

     public String getFormat() {
        return "X.509";
    }
    
    public String getAlgorithm() {
        return "RSA";
    }
    
    
    //
    // Special methods for this holder object
    //
       
    public byte[] getID() {
        // Null when the two-argument constructor was used and setID was never called.
        return ckaID;
    }
    
    public String getLabel() {
        return ckaLABEL;
    }

    public void setID(byte[] ID) {
        ckaID = ID.clone();
    }

    public void setLabel(String label) {
        ckaLABEL = label;
    }
    
    public BigInteger getModulus() {
        return m_RSAKeyParameters.getModulus();
    }
    
    public BigInteger getPublicExponent() {
        return m_RSAKeyParameters.getExponent();
    }

    public p11Session getP11Session() {
        // Null until setP11Session is called, since no constructor sets it.
        return m_Session;
    }
    
    public void setP11Session(p11Session session) {
        m_Session = session;
    }

    public String toString() {
        String result;
        try {
            String modulus = getModulus().toString(16);
            String exponent = getPublicExponent().toString(16);
            result = "RSA Public Key :"+
                     "\n"+"  Modulus         : "+modulus+
                     "\n"+"  Public Exponent : "+exponent;
        } catch (Exception e) {
            // Any failure while formatting, such as a null modulus, yields only the bare heading.
            result = "RSA Public Key";
        }
        return result;
    }

    private RSAKeyParameters m_RSAKeyParameters = null;
    private byte[] ckaID;
    private String ckaLABEL;
    private p11Session m_Session = null;
}
