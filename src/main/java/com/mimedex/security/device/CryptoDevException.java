package com.mimedex.security.device;

/**
 * Exception raised by crypto device implementations.
 *
 */
public class CryptoDevException extends Exception
{
  /**
   * the error code associated with the exception,
   * E_OPERATION_FAILED is the default value
   */
  private final int m_ErrorCode;

  /**
   * Constructs a <code>CryptoDevException</code> with a specified
   * detail message.
   * The error code used is E_OPERATION_FAILED.
   *
   * @param   msg   the detail message.
   */
  public CryptoDevException(String msg)
  {
    // invoke superclass constructor
    this(msg, CryptoDevice.E_OPERATION_FAILED);

  } // CryptoDevException

  /**
   * Constructs a <code>CryptoDevException</code> with a specified
   * detail message and a specified error code.
   *
   * @param   msg           the detail message.
   * @param   aErrorCode    the error code of the exception
   */
  public CryptoDevException(String msg, int aErrorCode)
  {
    // invoke superclass constructor
    super(msg);

    // save the err code
    m_ErrorCode = aErrorCode;

  } // CryptoDevException

  /**
   * Constructs a new instance of crypto device exception.
   * @param cause the root cause of the exception
   * @param msg the error message
   * @param aErrorCode the error code to be used to discriminate errors
   */
  public CryptoDevException(String msg, int aErrorCode, Throwable cause)
  {
    super(msg, cause);

    m_ErrorCode = aErrorCode;

  } // CryptoDevException

  /**
   * Get the error code of this exception.
   *
   * @return the error code.
   */
  public int getErrorCode()
  {
    return m_ErrorCode;

  } // getErrorCode

} // CryptoDevException
