/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.pkcs7;

import java.security.cert.X509Certificate;

/**
 * A certificate chain, end-entity certificate first.
 */
public class CertificateChain
{
    private final X509Certificate[] certificates;

    public CertificateChain(X509Certificate[] certificates)
    {
        this.certificates = certificates;
    }

    public X509Certificate[] getCertificates()
    {
        return certificates.clone();
    }

    /**
     * @return the end-entity certificate, or null for an empty chain
     */
    public X509Certificate getCertificate()
    {
        return certificates.length == 0 ? null : certificates[0];
    }
}
