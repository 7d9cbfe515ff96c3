/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.pse;

import com.baltimore.jpkiplus.exception.EncodingException;

/**
 * Opens PSE files, Baltimore's own key-store format. That format is undocumented, so the stand-in refuses it.
 */
public class PSEFactory
{
    /**
     * @exception EncodingException always: the PSE format cannot be read by the stand-in
     */
    public static PSEInnerContent openPSE(byte[] pse, String passphrase) throws EncodingException
    {
        throw new EncodingException("the Baltimore PSE key-store format is not supported by the J/PKI Plus stand-in");
    }
}
