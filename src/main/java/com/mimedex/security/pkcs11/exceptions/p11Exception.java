package com.mimedex.security.pkcs11.exceptions;

/**
 * A p11Exception is thrown by the provider level (p11Session and the data providers).
 * When it is caused by a ckException (directly or through another p11Exception) it carries
 * that exception's CKR_xxx code and message.
 */
public class p11Exception extends PKCS11Exception
{
	/**
	 * holds the PKCS#11 ReturnValue of the cause, CKR_OK if there is none
	 */
	private int m_ckErrorCode = ckException.CKR_OK;
	/**
	 * holds the message of the PKCS#11 error behind this exception
	 */
	private String m_ckErrorMessage;

	/**
	 * Creates a p11Exception with the given message
	 * @param msg - description of the error
	 */
	public p11Exception(String msg)
	{
		this(msg, null);
	}

	/**
	 * Creates a p11Exception for the given cause, taking over its message
	 * @param cause - the exception that made the operation fail
	 */
	public p11Exception(Throwable cause)
	{
		this(cause.getMessage(), cause);
	}

	/**
	 * Creates a p11Exception with the given message and cause
	 * @param msg - description of the error
	 * @param cause - the exception that made the operation fail, may be null
	 */
	public p11Exception(String msg, Throwable cause)
	{
		super(msg);
		m_ckErrorMessage = msg;
		if (cause != null) {
			initCause(cause);
			if (cause instanceof ckException) {
				m_ckErrorCode = ((ckException) cause).getErrorCode();
				m_ckErrorMessage = ((ckException) cause).getErrorMsg();
			} else if (cause instanceof p11Exception) {
				m_ckErrorCode = ((p11Exception) cause).getCkErrorCode();
				m_ckErrorMessage = ((p11Exception) cause).getCkErrorMessage();
			}
		}
	}

	/**
	 * Returns the CKR_xxx code of the PKCS#11 error behind this exception, CKR_OK if there is none
	 */
	public int getCkErrorCode()
	{
		return m_ckErrorCode;
	}

	/**
	 * Returns the message of the PKCS#11 error behind this exception, else this exception's message
	 */
	public String getCkErrorMessage()
	{
		return m_ckErrorMessage;
	}
}
