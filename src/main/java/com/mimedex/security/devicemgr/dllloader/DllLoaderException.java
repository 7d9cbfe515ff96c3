/*
 * Checked exception for DLL loading failures, optionally carrying the underlying cause.
 */
package com.mimedex.security.devicemgr.dllloader;

public class DllLoaderException extends Exception
{
    public DllLoaderException(String message)
    {
        super(message);
    }

    public DllLoaderException(String message, Throwable t)
    {
        super(message, t);
    }

}
