/*
 * Key attributes common to the public and private key templates, kept in the inherited m_template
 * list.
 */
package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

public class ckKeyTemplate extends ckStorageTemplate implements Serializable {
    public void addDerive(boolean derive) {
        m_template.add(CKA_DERIVE, derive);
    }

    /**
     * CKA_ID is the value the provider's key holders return as their encoding.
     */
    public void addID(byte[] id) {
        m_template.add(CKA_ID, id);
    }

    public void addKeyType(int keyType) {
        m_template.add(CKA_KEY_TYPE, keyType);
    }

    public void addLocal(boolean local) {
        m_template.add(CKA_LOCAL, local);
    }

    public byte[] getID() {
        return m_template.getByteArray(CKA_ID);
    }

    /**
     * Returns the key type, -1 if the template has none.
     */
    public int getKeyType() {
        return m_template.getInteger(CKA_KEY_TYPE);
    }

    /**
     * Drops CKA_DERIVE so the template no longer sets or matches it.
     */
    public void removeDerive() {
        m_template.remove(CKA_DERIVE);
    }
}
