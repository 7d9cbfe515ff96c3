/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.exception;

/**
 * Data is not in the expected encoding or format.
 */
public class EncodingException extends Exception
{
    public EncodingException(String message)
    {
        super(message);
    }
}
