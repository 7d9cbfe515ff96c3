package com.mimedex.security.devicemgr.dllloader;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.common.util.LUtils;
import com.mimedex.security.cryptoapi.CAPIHandler;
import com.mimedex.security.devicemgr.dllverifier.DllVerifierFacade;
import com.mimedex.security.devicemgr.dllverifier.DllVerifierFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

/**
 Loads dlls from a given location to a given temp directory.
 */
public abstract class DllLoader
{

    protected static final LLogger logger =
        LLoggerFactory.getLogger(DllLoader.class);

    /**
     * Return codes of loadDll. Only RESULT_LOAD_FAILED is negative.
     */
    public static final int RESULT_LOADED = 1;
    public static final int RESULT_ALREADY_LOADED = 0;
    public static final int RESULT_LOAD_FAILED = -1;
    /**
     * Total copy attempts, counting the first one.
     */
    private static final int NUMBER_OF_TRIES = 10;
    private static final String DUMMY = "dummy";
    private static final String CAPI2_JNI =
        System.mapLibraryName("CAPI2_JNI");

    /**
     * Static, so a name loaded through any DllLoader instance counts as loaded for all of them.
     * Keys are the plain dll names passed to loadDll.
     */
    private static final HashMap loadedDlls = new HashMap();
    private static final Random random =
        new Random(System.currentTimeMillis());

    private final File tempDir;

    /**
     * Returns the temp dir for this DLL loading service
     */
    public File getTempDirLocation()
    {
        return tempDir;
    }

    protected DllLoader(String aTempDirLocation) throws DllLoaderException
    {
        if (aTempDirLocation == null)
        {
            throw new NullPointerException("TempDirLocation is null.");
        }
        if (aTempDirLocation.length() == 0)
        {
            throw new IllegalArgumentException("TempDirLocation is empty.");
        }

        tempDir = new File(aTempDirLocation);
        // The directory must already exist. It is not created here.
        if (!tempDir.exists() || !tempDir.isDirectory())
        {
            throw new DllLoaderException(
                "The temporary directory "
                    + aTempDirLocation
                    + " is not a directory or does not exist.");
        }

        // Runs on every construction and deletes every file in the temp dir that has the platform
        // library suffix, not only copies made by this loader. Files still in use by a loaded
        // library fail to delete and are only logged.
        cleanUpTheTempDir(tempDir);
    }

    /**
     * Returns a stream with the DLL from the location of the particular DllLoader.
     *
     * @param dllName the name of the library (no path or extension).
     * @return a stream with the DLL contents
     * @throws DllLoaderException if the DLL cannot be found
     */
    protected abstract InputStream getDllStream(String dllName)
        throws DllLoaderException;

    /**
     * Copies a library to the temp directory and loads it from there. If
     * the dll was previously loaded, does nothing.
     * <p>
     * This method is declared as <b>synchronized</b> - only one thread can call
     * it at once.
     *
     * @param dllName the name of the library (no path or extension)
     * @return one of:
     * <ul>
     * <li> RESULT_LOADED if the dll could be loaded
     * <li> RESULT_ALREADY_LOADED if the library was successfully loaded
     * previously
     * <li> RESULT_LOAD_FAILED if the library could not be loaded from any
     * source.
     * </ul>
     **/
    public final synchronized int loadDll(String dllName)
    {
        if (dllName == null)
        {
            throw new NullPointerException("Dll name is null.");
        }
        if (dllName.length() == 0)
        {
            throw new IllegalArgumentException("Dll name is empty.");
        }

        // check if the dll was already loaded
        if (loadedDlls.containsKey(dllName))
        {
            // Repeat calls return early without opening the dll stream.
            logger.logApp(
                1,
                "The " + dllName + " already loaded, NOT loading it again.",
                null);
            return RESULT_ALREADY_LOADED;
        }

        InputStream dll;
        try
        {
            // get the library from a source - local or web
            dll = getDllStream(dllName);
        }
        catch (DllLoaderException e)
        {
            logger.logApp(
                1,
                "Dll load failed: " + dllName,
                e);
            return RESULT_LOAD_FAILED;
        }

        try
        {

            String copiedDLLName = null;
            // copy the library to the temp directory
            // will retry 10 times
            for (int i = 1; i <= NUMBER_OF_TRIES; i++)
            {
                try
                {
                    if (i > 1)
                    {
                        // the failed copy has read part of the stream: start again from a new one
                        closeStream(dll);
                        // If reopening throws, the catch below logs it and the next attempt closes
                        // the already closed stream again, which closeStream tolerates.
                        dll = getDllStream(dllName);
                    }
                    copiedDLLName =
                        getCopiedDLLName(dll, tempDir.getAbsolutePath());
                    logger.logApp(
                        1,
                        "Loading the COPIED {0} library, file name: {1}",
                        new Object[] { dllName, copiedDLLName },
                        null);

                    String libFullName = System.mapLibraryName(dllName);

                    // Add the copied DLL name for the verification.
                    DllVerifierFactory.getInstance().addDllName(
                        copiedDLLName,
                        libFullName);
                    // The copied path is registered with the verifier just above, so this
                    // verification run includes it.
                    DllVerifierFactory.getInstance().performVerification();
                    // verify the copied DLL before loading it
                    if (DllVerifierFacade.verifyDllBeforeLoad(copiedDLLName))
                    {
                        // load the copied library
                        System.load(copiedDLLName);
                        // Recorded only after System.load returns, so a failed or rejected load
                        // leaves the name free for a later call to try again.
                        loadedDlls.put(dllName, Boolean.TRUE);
                        logger.logApp(
                            2,
                            "The COPIED "
                                + dllName
                                + " library successfully loaded.",
                            null);

                        // Get version info if possible.
                        if (loadedDlls.containsKey(CAPI2_JNI))
                        {
                            try
                            {
                                CAPIHandler handler =
                                    CAPIHandler.getInstance(false, false);

                                String versionInfo =
                                    handler.getDLLVersionInfo(copiedDLLName);
                                logger.logApp(
                                    2,
                                    dllName + " version: " + versionInfo,
                                    null);
                            }
                            catch (Exception e)
                            {
                                logger.logApp(
                                    2,
                                    dllName
                                        + " version: n/a. Versioning not supported.",
                                    null);
                                logger.logApp(
                                    1,
                                    "Could not instantiate CAPIHandler.",
                                    e);
                            }
                            catch (UnsatisfiedLinkError u)
                            {
                                logger.logApp(
                                    2,
                                    dllName
                                        + " version: n/a. Versioning not supported.",
                                    null);
                                logger.logApp(
                                    1,
                                    "Could not retrieve library "
                                        + dllName
                                        + " version. "
                                        + "Probably because of old version of "
                                        + CAPI2_JNI,
                                    u);
                            }
                        }
                        else
                        {
                            logger.logApp(
                                2,
                                dllName
                                    + " version: n/a. Versioning not supported. "
                                    + CAPI2_JNI
                                    + " not loaded.",
                                null);
                        }
                        return RESULT_LOADED;
                    }
                    // verification failed
                    else
                    {
                        logger.logApp(
                            1,
                            "Failed to verify the copied " + dllName + " library.",
                            null);
                        return RESULT_LOAD_FAILED;
                    }
                }
                catch (DllLoaderException de)
                {
                    logger.logApp(
                        1,
                        "Error copying " + dllName + " library.",
                        de);
                }
                catch (UnsatisfiedLinkError le)
                {
                    // the copy is not a library of this platform, or one it needs is missing
                    logger.logApp(
                        1,
                        "Failed to load the copied " + dllName + " library.",
                        le);
                    return RESULT_LOAD_FAILED;
                }
            }
            // if we are here then we were not able to copy the DLL.
            logger.logApp(
                1,
                "Could not load "
                    + dllName
                    + " library even after "
                    + NUMBER_OF_TRIES
                    + " tries.",
                null);
            return RESULT_LOAD_FAILED;
        }
        finally
        {
            // Closes whichever stream the last attempt opened, on every return path, including
            // streams reopened by retries.
            closeStream(dll);
        }
    }

    /**
     * Copies the dll to the given directory with a random name.
     * Returns the copied dll name as string:
     * <p>
     * example: tempDirLocation\1234567acd.dll
     * 
     * @param dll the dll to copy
     * @param tempDirLocation the location of the temp directory
     * @return the fully qualified name (ie the name of the copied library (along
     *		 with path and extension)
     */
    private String getCopiedDLLName(InputStream dll, String tempDirLocation)
        throws DllLoaderException
    {
        try
        {
            for (int i = 0; i < 10; i++)
            {
                random.nextInt();
            }
            // A fresh random name for each copy means an earlier copy that is still loaded, and
            // therefore locked, is never overwritten.
            byte buffer[] = new byte[10];
            random.nextBytes(buffer);
            String randomName = LUtils.toHexString(buffer);

            // Avoids a doubled separator. With "C:\tmp\" nothing is added. With "C:\tmp" the
            // platform separator is inserted before the file name.
            String delim =
                (tempDirLocation.endsWith("/") || tempDirLocation.endsWith("\\"))
                    ? ""
                    : File.separator;
            // the complete name of file to which the library is written
            String completeFile = tempDirLocation + delim + System.mapLibraryName(randomName);
            logger.logApp(
                2,
                "getCopiedDLLName -> completeFile = " + completeFile,
                null);

            FileOutputStream fos = null;
            fos = new FileOutputStream(completeFile);
            try
            {
                this.copyLibrary(fos, dll);
            }
            finally
            {
                // Closed even when copying fails. The partial file stays in the temp dir until the
                // next cleanup.
                fos.close();
            }

            return completeFile;
        }
        catch (Throwable e)
        {
            logger.logApp(1,
						  "Failed to copy the DLL to another location.", e); 
            throw new DllLoaderException(
            	"Failed to copy the DLL to another location: " + tempDirLocation, e); 
        }
    }

    /**
     * Copies the contents of the given input stream to the given output stream.
     *
     * @param fos the stream to write to
     * @param dll the stream to read from
     * @throws IOException if reading or writing fails
     */
    protected void copyLibrary(FileOutputStream fos, InputStream dll)
        throws IOException
    {
        final int bufLength = 1024;
        byte[] block = new byte[bufLength];
        int nBytesRead;

        // read returns -1 at end of stream. Each block is flushed as soon as it is written.
        while ((nBytesRead = dll.read(block, 0, bufLength)) > 0)
        {
            // make sure the bytes are present to write out
            if (nBytesRead > 0)
            {
                fos.write(block, 0, nBytesRead);
                fos.flush();
            }
        }

    }

    /**
     * tries to delete the temporary libraries (if exits and not in use).
     */
    private void cleanUpTheTempDir(File dir)
    {
        // Only the suffix of the mapped "dummy" name is used, including the dot, for example
        // ".dll" from "dummy.dll".
        String dummyDll = System.mapLibraryName(DUMMY);
        int index = dummyDll.lastIndexOf('.');
        // Without a suffix the filter would match every file, so cleanup is skipped instead.
        if (index < 0)
        {
            logger.logApp(
                1,
                "Failed to get dummy library name with an extension: "
                    + dummyDll,
                null);
            return;
        }

        DLLFileFilter filter = new DLLFileFilter(dummyDll.substring(index));
        File[] fileList = dir.listFiles(filter);

        logger.logApp(2, "Cleaning the DLL's in the temp dir.", null);

        for (int i = 0; i < fileList.length; i++)
        {
            File file = fileList[i];

            boolean res = file.delete();
            if (!res)
            {
                logger.logApp(
                    1,
                    "Failed to delete " + file.toString(),
                    null);
            }
            else
            {
                logger.logApp(
                    2,
                    "File " + file + " successfully deleted.",
                    null);
            }
        }
    }

    private void closeStream(InputStream is)
    {
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                logger.logApp(
                    1,
                    "Could not close input stream.",
                    e);
            }
        }
    }

    /**
     * FileNameFilter class used to filter the desired
     * library files
     */
    class DLLFileFilter implements FilenameFilter
    {
        private final String suffix;

        DLLFileFilter(String suffix)
        {
            this.suffix = suffix;
        }

        public boolean accept(File dir, String name)
        {
            // The suffix match is case-sensitive.
            return name.endsWith(suffix);
        }
    }
}
