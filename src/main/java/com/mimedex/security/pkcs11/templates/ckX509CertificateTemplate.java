package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

public class ckX509CertificateTemplate extends ckCertificateTemplate implements Serializable {
    public ckX509CertificateTemplate(boolean withDefaults) {
        if (withDefaults == true) {
            addClass();
            addCertificateType();
            addToken(false);
            addPrivate(false);
            addModifiable(true);
        }
    }

    public void addCertificateType() {
        addCertificateType(0);
    }

    public void addClass() {
        addClass(1);
    }

    public void addID(byte[] id) {
        m_template.add(258, id);
    }

    public void addIssuer(byte[] issuer) {
        m_template.add(129, issuer);
    }

    public void addSerialNumber(byte[] serialNumber) {
        m_template.add(130, serialNumber);
    }

    public void addSubject(byte[] subject) {
        m_template.add(257, subject);
    }

    public void addValue(byte[] value) {
        m_template.add(17, value);
    }

    public byte[] getID() {
        return m_template.getByteArray(258);
    }

    public byte[] getIssuer() {
        return m_template.getByteArray(129);
    }

    public byte[] getSerialNumber() {
        return m_template.getByteArray(130);
    }

    public byte[] getSubject() {
        return m_template.getByteArray(257);
    }

    public byte[] getValue() {
        return m_template.getByteArray(17);
    }

    public void removeID() {
        m_template.remove(258);
    }

    public void removeIssuer() {
        m_template.remove(129);
    }

    public void removeSerialNumber() {
        m_template.remove(130);
    }

    public void removeSubject() {
        m_template.remove(257);
    }

    public void removeValue() {
        m_template.remove(17);
    }
}
