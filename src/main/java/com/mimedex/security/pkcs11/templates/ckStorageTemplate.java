package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

public class ckStorageTemplate extends ckObjectTemplate implements Serializable {
    public void addLabel(String label) {
        m_template.add(3, label);
    }

    public void addModifiable(boolean modifiable) {
        m_template.add(368, modifiable);
    }

    public void addPrivate(boolean isPrivate) {
        m_template.add(2, isPrivate);
    }

    public void addToken(boolean token) {
        m_template.add(1, token);
    }

    public String getLabel() {
        return m_template.getString(3);
    }

    public boolean getModifiable() {
        return m_template.getBool(368);
    }

    public boolean getPrivate() {
        return m_template.getBool(2);
    }

    public boolean getToken() {
        return m_template.getBool(1);
    }

    public void removeLabel() {
        m_template.remove(3);
    }

    public void removeModifiable() {
        m_template.remove(368);
    }

    public void removePrivate() {
        m_template.remove(2);
    }

    public void removeToken() {
        m_template.remove(1);
    }
}
