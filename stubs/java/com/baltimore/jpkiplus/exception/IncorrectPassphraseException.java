/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.exception;

import java.security.GeneralSecurityException;

/**
 * The passphrase does not open the key store.
 */
public class IncorrectPassphraseException extends GeneralSecurityException
{
    public IncorrectPassphraseException(String message)
    {
        super(message);
    }
}
