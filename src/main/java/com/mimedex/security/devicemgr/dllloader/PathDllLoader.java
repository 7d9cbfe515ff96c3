package com.mimedex.security.devicemgr.dllloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is able to load file from a specified path.
 *
 */
public class PathDllLoader extends DllLoader
{
    private String path;
    private String urlString;

    /**
     * Creates a DllLoader for the given temp dir and the given Path were libraries
     * to be loaded from.
     * <p>
     * The path must not be null or empty.
     *
     * @param aTempDirLocation
     * @param aPath
     */
    public PathDllLoader(String aTempDirLocation, String aPath)
        throws DllLoaderException
    {
        // we initialise with no url
        this(aTempDirLocation, aPath, null);
    }

    /**
     * Creates a DllLoader for the given temp dir and the given Path were libraries
     * to be loaded from. If the library is not found in the path, it is
     * downloaded from the given url, if any.
     * <p>
     * The path must not be null or empty.
     *
     * @param aTempDirLocation
     * @param aPath
     * @param aUrl
     */
    public PathDllLoader(String aTempDirLocation, String aPath, String aUrl)
        throws DllLoaderException
    {
        super(aTempDirLocation);
        if (aPath == null)
        {
            throw new NullPointerException("Path is null.");
        }
        if (aPath.length() == 0)
        {
            throw new IllegalArgumentException("Path is empty.");
        }

        this.path = aPath;
        this.urlString = aUrl;
    }

    protected InputStream getDllStream(String dllName) throws DllLoaderException
    {
        String dllLocation = this.path + File.separator + System.mapLibraryName(dllName);
        InputStream result;

        try
        {
            result = new FileInputStream(dllLocation);
            logger.logApp(
                2,
                "PathDllLoader: Found resource for " + dllName + " in specified path.",
                null);
        }
        catch (FileNotFoundException e)
        {
            logger.logApp(
                1,
                "Cannot find file: " + dllLocation,
                e);

            if (urlString != null && urlString.length() > 0)
            {
                // url is enabled
                String urlStringWithFile;
                // append the file name to the url string -> urlString
                if (urlString.endsWith("/"))
                {
                    urlStringWithFile = urlString + System.mapLibraryName(dllName);
                }
                else
                {
                    urlStringWithFile =
                        urlString + "/" + System.mapLibraryName(dllName);
                }

                URL url;
                try
                {
                    url = new URL(urlStringWithFile);

                	// store the DLL for fast access next time
                	result = url.openStream();
                    this.copyLibrary(new FileOutputStream(dllLocation), result);

                	// re-open the stream in order to use it
                    result = url.openStream();
                    logger.logApp(
                			2,
							"PathDllLoader: DLL copied to its final destination. ", 
                			null);

                	logger.logApp(
                        2,
						"PathDllLoader: Found resource for " + dllName + 
						" in specified url.", 
                        null);
                }
                catch (MalformedURLException e1)
                {
                    throw new DllLoaderException(
                            "Could not connect to "
                                + urlStringWithFile
                                + " for "
                                + dllName
                                + ". Loading stopped.",
                            e1);
                }
                catch (IOException e1)
                {
                    throw new DllLoaderException(
                            "Could not get input stream from"
                                + urlStringWithFile
                                + " for "
                                + dllName
                                + ". Loading stopped.",
                            e1);
                }


            }
            else
            {

                // url property not set -> url is disabled
                throw new DllLoaderException(
                        "Could not find file"
                            + dllLocation
                            + " for "
                            + dllName
                            + " (URL loading not enabled). Loading stopped.",
                        e);
            }
        }
        return result;
    }

}
