package com.mimedex.security.pkcs11.provider.keys;

import com.mimedex.security.pkcs11.objects.ckRSAPrivateKey;
import com.mimedex.security.pkcs11.provider.p11Session;

import java.security.PrivateKey;

/**
 *  This object stands for an RSA private key that stays on the token.
 *  Its encoding is the key's CKA_ID, by which the key is found again on the token.
 */
public class p11RSA_PrivateKeyHolder implements PrivateKey {

    public p11RSA_PrivateKeyHolder(byte[] ID, ckRSAPrivateKey key, p11Session session) {
        ckaID = ID;
        m_ckKey = key;
        m_Session = session;
    }

    // Key
    public byte[] getEncoded() {
        return ckaID;
    }

    public String getFormat() {
        return "RAW";
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public ckRSAPrivateKey getCKKey() {
        return m_ckKey;
    }

    public p11Session getP11Session() {
        return m_Session;
    }

    private byte[] ckaID;
    private ckRSAPrivateKey m_ckKey;
    private p11Session m_Session;
}
