package com.mimedex.security.pkcs11.templates;

import java.io.Serializable;

public class ckCertificateTemplate extends ckStorageTemplate implements Serializable {
    public void addCertificateType(int certificateType) {
        m_template.add(CKA_CERTIFICATE_TYPE, certificateType);
    }

    /**
     * Returns the certificate type, -1 if the template has none.
     */
    public int getCertificateType() {
        return m_template.getInteger(CKA_CERTIFICATE_TYPE);
    }
}
