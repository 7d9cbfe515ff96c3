package com.mimedex.apps.ivs.client.manager;

/**
 * Holds the last error message and error code.
 */
public class PKIMgrError
{
  /** Other error codes */
  public static final String NO_ERROR_MESSAGE                = "";
  /**
   * Both codes are zero, so a code-less setError cannot be told apart from no error by the code
   * alone.
   */
  public static final int NO_ERROR_CODE                     = 0;
  public static final int ERROR_CODE_OTHER                  = 0;

  private String m_LastErrorMessage;
  private int    m_LastErrorCode;

  /**
   * Constructor
   */
  public PKIMgrError()
  {
    resetError();
  }

  /**
   * Set error
   */
  public void setError(String errorMessage)
  {
    setError(errorMessage, ERROR_CODE_OTHER);
  }

  /**
   * Set error
   */
  public void setError(String errorMessage, int errorCode)
  {
    m_LastErrorMessage = errorMessage;
    m_LastErrorCode = errorCode;
  }

  /**
   * Get error message
   */
  public String getErrorMessage()
  {
    // Reading clears the message, so each error is reported once and later calls return
    // NO_ERROR_MESSAGE until the next setError.
    String result = m_LastErrorMessage;
    m_LastErrorMessage = NO_ERROR_MESSAGE;
    return result;
  }

  /**
   * Get error code
   */
  public int getErrorCode()
  {
    // The code is cleared on read as well, separately from the message.
    int result = m_LastErrorCode;
    m_LastErrorCode = NO_ERROR_CODE;
    return result;
  }

  /**
   * Reset error
   */
  protected void resetError()
  {
    m_LastErrorMessage = NO_ERROR_MESSAGE;
    m_LastErrorCode = NO_ERROR_CODE;
  }
}
