package com.mimedex.security.devicemgr;

/**
 * The standard Exception for the <b>DeviceManager</b> and
 * inherited classes.
 * <p>All methods in the DeviceManager package can throw the DevMgrException
 * if an error happens. The DevMgrException consists of the error code and the
 * error message. The error code specifies the exact type of error. The error message
 * is the human readable description of the error code.</p>
 */
public class DevMgrException extends Exception
{

    /**
     * Default constructor
     */
    public DevMgrException()
    {
        super();
    }

    /**
     * Default constructor
     *
     * @param errorMessage : error message.
     */
    public DevMgrException(String errorMessage)
    {
        super(errorMessage);
    }

    /**
     * Specified constructor.
     *
     * @param errorMessage : error message
     * @param errorCode : integer error code.
     */
    public DevMgrException(String errorMessage, int errorCode)
    {
        super(errorMessage);
        m_errorCode = errorCode;
    }

    /**
     * Returns the exception error code.
     *
     * @return : the integer error code
     */
    public int getErrorCode()
    {
        return m_errorCode;
    }
    /** Integer error code */
    protected int m_errorCode = 0;

    /**
     * Extends the parent toString implementation
     * by adding the <b>error code</b> to the message.
     *
     * @return string representation of the exception.
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(super.toString());
        buff.append(" (ErrorCode: ");
        buff.append(m_errorCode);
        buff.append(")");
        return buff.toString();
    }
}
