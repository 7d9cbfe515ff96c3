/*
 * Extends DllLoader by opening each requested DLL as a classpath resource, and throws
 * DllLoaderException when no resource of that name exists.
 */
package com.mimedex.security.devicemgr.dllloader;

import java.io.InputStream;

/**
 * Loads DLLs from a JAR.
 */
public class JarDllLoader
    extends DllLoader
{
    public JarDllLoader(String aTempDirLocation) throws DllLoaderException
    {
        super(aTempDirLocation);
    }

    protected InputStream getDllStream(String dllName) throws DllLoaderException
    {
        // The leading slash makes the name resolve from the classpath root rather than from this
        // class's package.
        InputStream is =
            this.getClass().getResourceAsStream("/" + dllName);
        if (is == null)
        {
            throw new DllLoaderException("Cannot find resource " + dllName);
        }
        else
        {
            logger.logApp(
                2,
                "JarDllLoader: Found resource for " + dllName + " in jar file.",
                null);
        }
        return is;
    }

}
