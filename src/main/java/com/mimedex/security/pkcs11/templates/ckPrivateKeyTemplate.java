/*
 * Private key attributes such as usage flags, sensitivity and subject, added to the key template's
 * shared attribute list.
 */
package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

public class ckPrivateKeyTemplate extends ckKeyTemplate implements Serializable {
    public void addDecrypt(boolean decrypt) {
        m_template.add(CKA_DECRYPT, decrypt);
    }

    public void addExtractable(boolean extractable) {
        m_template.add(CKA_EXTRACTABLE, extractable);
    }

    public void addSensitive(boolean sensitive) {
        m_template.add(CKA_SENSITIVE, sensitive);
    }

    public void addSign(boolean sign) {
        m_template.add(CKA_SIGN, sign);
    }

    public void addSubject(byte[] subject) {
        m_template.add(CKA_SUBJECT, subject);
    }

    public void addUnwrap(boolean unwrap) {
        m_template.add(CKA_UNWRAP, unwrap);
    }

    /**
     * To read a key's flag, add CKA_SIGN first, since ckObject.getAttributes fills only attributes
     * already in the template.
     */
    public boolean getSign() {
        return m_template.getBool(CKA_SIGN);
    }
}
