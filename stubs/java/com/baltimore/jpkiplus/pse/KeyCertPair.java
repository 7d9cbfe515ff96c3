/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.pse;

import com.baltimore.jpkiplus.pkcs7.CertificateChain;

import java.security.PrivateKey;

/**
 * A private key of a PSE file with its certificate chain.
 */
public interface KeyCertPair
{
    CertificateChain getCertificateChain();

    PrivateKey getPrivateKey();
}
