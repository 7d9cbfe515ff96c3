package com.mimedex.security.devicemgr.dllloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Loads DLLs from one of the system directories.
 */
public class DefaultDllLoader
    extends DllLoader
{

    public DefaultDllLoader(String tempDirLocation) throws DllLoaderException
    {
        super(tempDirLocation);
    }

    protected InputStream getDllStream(String dllName) throws DllLoaderException
    {
        String dllLocation = DefaultDllLoader.getDLLLocation(dllName);
        if (dllLocation == null)
        {
            throw new DllLoaderException("Could not find "
                + dllName
                + " in the system. Loading stopped.");
        }

        FileInputStream fis;
        try
        {
            fis = new FileInputStream(dllLocation);
        }
        catch (FileNotFoundException e)
        {
            throw new DllLoaderException("Could not find file"
                + dllLocation
                + " for "
                + dllName
                + ". Loading stopped.", e);
        }

        logger.logApp(2,
            "DefaultDllLoader: Found file "
                + dllName
                + " in system dirs.",
            null);
        return fis;
    }

    /**
     * Returns the full name of the dll. Looks first relative to the current
     * directory, then in the windows dir, the system dir and the other
     * library paths.
     *
     * @param dll the file name of the dll to search for.
     * @return the full name of the dll, or null if not found.
     */
    private static String getDLLLocation(String dll)
    {
        String newDll = null;

        if (dll != null)
        {
            // check relative to the current directory
            newDll = DefaultDllLoader.checkFileExists(null, dll);

            if (newDll != null)
            {
                // found in the current directory
                return newDll;
            }

            newDll =
                DefaultDllLoader.checkFileExists(
                    System.getProperty("com.ms.windir"),
                    dll);
            if (newDll != null)
            {
                // found in windir
                return newDll;
            }

            // if not found in windir check system32
            newDll =
                DefaultDllLoader.checkFileExists(
                    System.getProperty("com.ms.sysdir"),
                    dll);

            if (newDll != null)
            {
                // found in system dir
                return newDll;
            }

            // if not found in system32 check other libpath dirs
            String libPath = System.getProperty("java.library.path");
            if (libPath != null)
            {
                StringTokenizer st = new StringTokenizer(libPath, ";");
                while (st.hasMoreTokens() && newDll == null)
                {
                    newDll =
                        DefaultDllLoader.checkFileExists(st.nextToken(), dll);
                }
            }
        }

        return newDll;
    }

    /**
     * Checks whether a file with the given directory path and filename exists
     * or not.
     *
     * @param path the directory part of the path of the to-be-checked file, or null
     *             if the filename is to be used on its own.
     * @param filename the name part of the to-be-checked file.
     * @return the absolute (normalized) pathname of the given file if the file
     *         exists or null if not.
     * @throws SecurityException if <code>SecurityManager#checkRead</code> for
     *		 the path fails.
     */
    private static String checkFileExists(String path, String filename)
        throws SecurityException
    {
        File file =
            new File(
                toPath(
                    (path != null ? (path + File.separator) : "") + filename));
        if (file.exists() && file.isFile())
        {
            return file.getAbsolutePath();
        }
        else
        {
            return null;
        }
    }

    private static String toPath(String path)
    {
        if (File.separatorChar == '\\')
        {
            return path.replace('/', File.separatorChar);
        }
        else if (File.separatorChar == '/')
        {
            return path.replace('\\', File.separatorChar);
        }
        else
        {
            throw new IllegalStateException(
                "unsupported File.separatorChar - " + File.separatorChar);
        }
    }

}
