/*
 * Exposes the label, modifiable, private and token attributes as typed add, get and remove calls
 * on the inherited m_template. Each add goes to m_template under the matching CKA_ constant, so a
 * later add for the same attribute supersedes the earlier one. Each remove drops that attribute.
 */
package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

public class ckStorageTemplate extends ckObjectTemplate implements Serializable {
    public void addLabel(String label) {
        m_template.add(CKA_LABEL, label);
    }

    public void addModifiable(boolean modifiable) {
        m_template.add(CKA_MODIFIABLE, modifiable);
    }

    public void addPrivate(boolean isPrivate) {
        m_template.add(CKA_PRIVATE, isPrivate);
    }

    public void addToken(boolean token) {
        m_template.add(CKA_TOKEN, token);
    }

    /**
     * With ckTemplate's getters, an absent label reads back as an empty string and absent flags
     * read back as false.
     */
    public String getLabel() {
        return m_template.getString(CKA_LABEL);
    }

    public boolean getModifiable() {
        return m_template.getBool(CKA_MODIFIABLE);
    }

    public boolean getPrivate() {
        return m_template.getBool(CKA_PRIVATE);
    }

    public boolean getToken() {
        return m_template.getBool(CKA_TOKEN);
    }

    public void removeLabel() {
        m_template.remove(CKA_LABEL);
    }

    public void removeModifiable() {
        m_template.remove(CKA_MODIFIABLE);
    }

    public void removePrivate() {
        m_template.remove(CKA_PRIVATE);
    }

    public void removeToken() {
        m_template.remove(CKA_TOKEN);
    }
}
