package com.mimedex.security.pkcs11.provider.keys;

import com.mimedex.security.pkcs11.objects.ckRSAPrivateKey;
import com.mimedex.security.pkcs11.provider.p11Session;

import java.security.spec.EncodedKeySpec;

/**
 *  Key specification of an RSA private key on the token: its CKA_ID (the encoding),
 *  the token object and the session it was found in.
 */
public class LCP11_EncodedRSAPrivKeySpec extends EncodedKeySpec {

    public LCP11_EncodedRSAPrivKeySpec(byte[] ID, ckRSAPrivateKey key, p11Session session) {
        super(ID);
        m_ckKey = key;
        m_Session = session;
    }

    public String getFormat() {
        return "RAW";
    }

    public ckRSAPrivateKey getCKKey() {
        return m_ckKey;
    }

    public p11Session getP11Session() {
        return m_Session;
    }

    private ckRSAPrivateKey m_ckKey;
    private p11Session m_Session;
}
