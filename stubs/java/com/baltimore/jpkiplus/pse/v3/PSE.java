/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.pse.v3;

import com.baltimore.jcrypto.utils.Buffer;
import com.baltimore.jpkiplus.exception.EncodingException;
import com.baltimore.jpkiplus.pkcs7.CertificateChain;

/**
 * A version 3 PSE file, Baltimore's own key-store format. That format is undocumented, so the stand-in refuses it
 * and no instance is ever made.
 */
public class PSE
{
    /**
     * @exception EncodingException always: the PSE format cannot be read by the stand-in
     */
    public PSE(Buffer passphrase, byte[] pse) throws EncodingException
    {
        throw new EncodingException("the Baltimore PSE (v3) key-store format is not supported by the J/PKI Plus stand-in");
    }

    public int getNumberOfKeyPairs()
    {
        throw new IllegalStateException();
    }

    public PSEKeyPair getKeyPair(int index)
    {
        throw new IllegalStateException();
    }

    public CertificateChain getCertChain()
    {
        throw new IllegalStateException();
    }
}
