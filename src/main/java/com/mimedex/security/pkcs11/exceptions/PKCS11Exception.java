package com.mimedex.security.pkcs11.exceptions;

/**
 * Base class of the exceptions raised by the PKCS#11 layer.
 */
public class PKCS11Exception extends Exception
{
	/**
	 * Creates a PKCS11Exception with the given message
	 * @param msg - description of the error
	 */
	public PKCS11Exception(String msg)
	{
		super(msg);
	}
}
