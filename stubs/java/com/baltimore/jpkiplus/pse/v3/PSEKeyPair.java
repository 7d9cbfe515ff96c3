/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.pse.v3;

import java.security.cert.Certificate;

/**
 * A key pair of a version 3 PSE file.
 */
public interface PSEKeyPair
{
    Certificate getCertificate();

    /** @return the encoded private key */
    byte[] getSecret();
}
