/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.utils;

/**
 * A failure inside the toolkit.
 */
public class JCRYPTOException extends Exception
{
    public JCRYPTOException(String message)
    {
        super(message);
    }
}
