/*
 * Builds attribute sets for X.509 certificate objects on top of ckCertificateTemplate. It can
 * preset class, certificate type, token, private and modifiable values. It adds add, get and
 * remove calls for byte-array attributes, keyed either by CKA_ID and CKA_SUBJECT or by the literal
 * types 129, 130 and 17.
 */
package com.mimedex.security.pkcs11.templates;

import com.mimedex.security.pkcs11.ckCore.ckCertificateType;
import com.mimedex.security.pkcs11.ckCore.ckObjectClass;

import java.io.Serializable;

public class ckX509CertificateTemplate extends ckCertificateTemplate implements Serializable {
    /**
     * With withDefaults true, the template starts as a non-token, non-private, modifiable
     * certificate of type CKC_X_509. With false, it starts with no attributes.
     */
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
        addCertificateType(ckCertificateType.CKC_X_509);
    }

    public void addClass() {
        addClass(ckObjectClass.CKO_CERTIFICATE);
    }

    public void addID(byte[] id) {
        m_template.add(CKA_ID, id);
    }

    /**
     * The issuer, serial number and value are keyed by 129, 130 and 17. Their get and remove
     * methods must use those same numbers, or they would miss the stored entries.
     */
    public void addIssuer(byte[] issuer) {
        m_template.add(129, issuer);
    }

    public void addSerialNumber(byte[] serialNumber) {
        m_template.add(130, serialNumber);
    }

    public void addSubject(byte[] subject) {
        m_template.add(CKA_SUBJECT, subject);
    }

    public void addValue(byte[] value) {
        m_template.add(17, value);
    }

    public byte[] getID() {
        return m_template.getByteArray(CKA_ID);
    }

    public byte[] getIssuer() {
        return m_template.getByteArray(129);
    }

    public byte[] getSerialNumber() {
        return m_template.getByteArray(130);
    }

    public byte[] getSubject() {
        return m_template.getByteArray(CKA_SUBJECT);
    }

    public byte[] getValue() {
        return m_template.getByteArray(17);
    }

    public void removeID() {
        m_template.remove(CKA_ID);
    }

    public void removeIssuer() {
        m_template.remove(129);
    }

    public void removeSerialNumber() {
        m_template.remove(130);
    }

    public void removeSubject() {
        m_template.remove(CKA_SUBJECT);
    }

    public void removeValue() {
        m_template.remove(17);
    }
}
