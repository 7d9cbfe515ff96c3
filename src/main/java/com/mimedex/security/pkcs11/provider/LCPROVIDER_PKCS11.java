/*
 * Loads the native PKCS#11 bridge library once per process and keeps a static registry of
 * p11Session objects under increasing integer IDs. getInstance lazily creates one shared provider.
 * The constructor or loadJNILibrary loads the library only after DllVerifierFacade approves it,
 * and either one sets bDllLibLoaded so later attempts are skipped. Sessions are added by
 * startSession and looked up by ID or by object. finishSession, terminateSession and
 * terminateAllSessions remove them and also close and finalize the cryptoki.
 */
package com.mimedex.security.pkcs11.provider;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.common.util.LUtils;
import com.mimedex.security.devicemgr.dllverifier.DllVerifierFacade;
import com.mimedex.security.pkcs11.ckCore.ckCryptoki;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public final class LCPROVIDER_PKCS11
{
  private static final LLogger logger = LLoggerFactory.getLogger(LCPROVIDER_PKCS11.class);

  /**
   * Set only after a successful load. If verification rejects the library, the flag stays false
   * and no exception is raised.
   */
  public static boolean bDllLibLoaded = false;

  private static LCPROVIDER_PKCS11 m_Provider = null;

  private static final String m_JNI_FILE = "lcpkcs11";

  private static Hashtable m_Sessions = null;

  // the ID of the last session started: each session gets its own key in m_Sessions
  private static int m_nLastSessionID = 0;

  public LCPROVIDER_PKCS11(boolean enablePermissions)
    throws Exception
  {
    this(enablePermissions, true);
  }

  protected LCPROVIDER_PKCS11(boolean enablePermissions, boolean bLoadLibrary)
    throws Exception
  {
    // Each construction replaces the static table, so sessions registered earlier stop being
    // tracked, even when the library is already loaded.
    m_Sessions = new Hashtable();

    if (bDllLibLoaded) {
      logger.logApp(4, "The lcpkcs11.dll already loaded, NOT loading it again..", null);
      return;
    }

    if (bLoadLibrary) {
      logger.logApp(2, "Loading the lcpkcs11.dll library.", null);

      if (DllVerifierFacade.verifyDllBeforeLoadLibrary("lcpkcs11")) {
        System.loadLibrary("lcpkcs11");
        bDllLibLoaded = true;
        logger.logApp(2, "The lcpkcs11.dll library successfully loaded.", null);
      }
      else {
        logger.logApp(5, "The lcpkcs11.dll library not verified", null);
      }
    }
  }

  public static LCPROVIDER_PKCS11 getInstance(boolean enablePermissions) throws Exception
  {
    return getInstance(enablePermissions, true);
  }

  /**
   * Both flags matter only on the first call; later calls return the existing instance unchanged.
   */
  public static LCPROVIDER_PKCS11 getInstance(boolean enablePermissions, boolean bLoadLibrary)
    throws Exception
  {
    if (null == m_Provider)
    {
      m_Provider = new LCPROVIDER_PKCS11(enablePermissions, bLoadLibrary);
    }
    return m_Provider;
  }

  /**
   * Loads the library from an explicit path, with a fallback to a fresh copy in copyDllDir. The
   * file must exist and the directory must exist, or IllegalArgumentException is thrown before
   * anything loads.
   */
  public void loadJNILibrary(String lcpkcs11Dll, String copyDllDir)
    throws Exception
  {
    if (bDllLibLoaded) {
      logger.logApp(4, "The lcpkcs11.dll already loaded, NOT loading it again..", null);
      return;
    }

    File dllFile = new File(lcpkcs11Dll);
    File copyDllFile = new File(copyDllDir);

    boolean bFilesOK = (dllFile.exists()) && (dllFile.isFile()) && (copyDllFile.exists()) && (copyDllFile.isDirectory());

    if (!bFilesOK) {
      throw new IllegalArgumentException("Some of the files passed as input params do not exist.");
    }

    try
    {
      logger.logApp(2, "Loading the lcpkcs11.dll library.", null);

      // A verification refusal only logs. The copy is tried only when loading throws, for example
      // with an UnsatisfiedLinkError.
      if (DllVerifierFacade.verifyDllBeforeLoad(lcpkcs11Dll)) {
        System.load(lcpkcs11Dll);
        bDllLibLoaded = true;
        logger.logApp(2, "The lcpkcs11.dll library successfully loaded.", null);
      }
      else {
        logger.logApp(5, "Library lcpkcs11.dll not verified!!", null);
      }

    }
    catch (Throwable cause)
    {
      logger.logApp(3, "Failed to load the lcpkcs11.dll library, trying another location.", cause);

      // retry with a copy of the library under a random name in the given directory
      cleanUpTheTempDir(copyDllDir);
      // The copy is made after every .dll file in copyDllDir has been deleted. Exceptions from
      // copying or from the second load leave this method.
      String copiedDLLName = getCopiedDLLName(lcpkcs11Dll, copyDllDir);

      logger.logApp(2, new StringBuffer().append("Loading the COPIED DLL library, file name: ").append(copiedDLLName).toString(), null);

      if (DllVerifierFacade.verifyDllBeforeLoad(copiedDLLName)) {
        System.load(copiedDLLName);
        bDllLibLoaded = true;
        logger.logApp(2, "The COPIED DLL library successfully loaded.", null);
      }
      else {
        logger.logApp(5, "Library not verified!!", null);
      } }
  }

  /**
   * Returns the full path of a copy of the library, named by random bytes in hexadecimal with a
   * .dll extension. The generator is seeded with the current time, and ten values are discarded
   * before the bytes are drawn.
   */
  private String getCopiedDLLName(String lcpkcs11Dll, String copyDllDir)
    throws Exception
  {
    String completeFile = null;
    try
    {
      Random random = new Random(System.currentTimeMillis());
      int i = 0;
      for (i = 0; i < 10; ++i) {
        random.nextInt();
      }

      byte[] bytes = new byte[10];
      random.nextBytes(bytes);
      String randomName = LUtils.toHexString(bytes);

      // A separator is added only if the directory lacks a trailing slash or backslash: C:\tmp
      // gives C:\tmp/<hex>.dll, while C:\tmp\ gives C:\tmp\<hex>.dll.
      String delim = copyDllDir.endsWith("/") ? "" : copyDllDir.endsWith("\\") ? "" : "/";

      completeFile = new StringBuffer().append(copyDllDir).append(delim).append(randomName).append(".dll").toString();

      logger.logApp(1, new StringBuffer().append("getCopiedDLLName -> completeFile = ").append(completeFile).toString(), null);

      FileInputStream fis = null;
      FileOutputStream fos = null;
      try
      {
        fis = new FileInputStream(lcpkcs11Dll);
        fos = new FileOutputStream(completeFile);

        int nBytesRead = 0;
        byte[] block = new byte[1024];

        // Copies in blocks of up to 1024 bytes until read returns -1. For example, a 3000-byte
        // file is typically written as 1024, 1024 and 952 bytes.
        while (true) {
          nBytesRead = fis.read(block, 0, 1024);

          if (nBytesRead <= 0)
          {
            break;
          }
          if (nBytesRead > 0) {
            fos.write(block, 0, nBytesRead);
            fos.flush();
          }
        }
      } finally {
        if (fis != null) {
          fis.close();
        }
        if (fos != null)
          fos.close();
      }
    }
    catch (Throwable cause)
    {
      // Any failure is logged with its cause and rethrown as a plain Exception that carries only
      // the message.
      logger.logApp(3, "Failed to copy the DLL to another location.", cause);
      throw new Exception("Failed to copy the DLL to another location.");
    }

    return completeFile;
  }

  /**
   * Deletes each file whose name ends in .dll, matched regardless of case; a file that cannot be
   * deleted is logged and skipped.
   */
  private void cleanUpTheTempDir(String copyDllDir)
  {
    File f = new File(copyDllDir);
    DLLFileFilter filter = new DLLFileFilter(".dll");
    File[] fileList = f.listFiles(filter);

    logger.logApp(2, "Cleaning the DLL's in the temp dir.", null);

    for (int i = 0; i < fileList.length; ++i) {
      File file = fileList[i];
      boolean res = file.delete();

      if (!res) {
        logger.logApp(4, new StringBuffer().append("Failed to delete ").append(file.toString()).toString(), null);
      }
      else
      {
        logger.logApp(2, new StringBuffer().append("File ").append(file).append(" successfully deleted.").toString(), null);
      }
    }
  }

  /**
   * The pre-increment makes IDs start at 1. A constructor that throws leaves the counter
   * unchanged.
   */
  public synchronized p11Session startSession(String dll, int slot)
    throws p11Exception, ArrayIndexOutOfBoundsException
  {
    p11Session session = null;

    session = new p11Session(dll, slot);
    m_Sessions.put(new Integer(++m_nLastSessionID), session);

    return session;
  }

  public synchronized p11Session startSession(ckCryptoki cryptoki, int slot)
    throws p11Exception, ArrayIndexOutOfBoundsException
  {
    p11Session session = null;

    session = new p11Session(cryptoki, slot);
    m_Sessions.put(new Integer(++m_nLastSessionID), session);

    return session;
  }

  /**
   * Hashtable.contains tests values, so an unregistered session fails here before the key scan.
   */
  public int getSessionID(p11Session session)
    throws p11Exception
  {
    p11Session ses;
    int ret_val = -1;

    if (!(m_Sessions.contains(session))) {
      throw new p11Exception("Invalid session - cannot return it's ID.");
    }

    Enumeration _en = m_Sessions.keys();
    Integer intKey;
    while ((_en != null) && (_en.hasMoreElements()))
    {
      intKey = (Integer)_en.nextElement();

      ses = (p11Session)m_Sessions.get(intKey);
      if (!(ses.equals(session))) continue;

      ret_val = intKey.intValue();
      break;
    }

    return ret_val;
  }

  public synchronized p11Session getSessionByID(int nSesionID) throws p11Exception
  {
    p11Session ret_val = null;

    if (!(m_Sessions.containsKey(new Integer(nSesionID)))) {
      throw new p11Exception("Invalid session ID - cannot return it's session.");
    }

    ret_val = (p11Session)m_Sessions.get(new Integer(nSesionID));

    return ret_val;
  }

  /**
   * Unregisters the session, logs out if logged in, closes it if open, and finalizes its cryptoki
   * once the table is empty. A session not in the table is ignored entirely.
   */
  public synchronized void finishSession(p11Session session)
    throws p11Exception
  {
    if (!(m_Sessions.contains(session))) {
      return;
    }

    Enumeration _en = m_Sessions.keys();
    Integer intKey;
    p11Session ses;
    while ((_en != null) && (_en.hasMoreElements()))
    {
      intKey = (Integer)_en.nextElement();

      ses = (p11Session)m_Sessions.get(intKey);
      if (!(ses.equals(session))) continue;

      // Only the first key whose value equals the session is removed.
      m_Sessions.remove(intKey);
      break;
    }

    if (session.isLoggedIn()) {
      session.logout();
    }

    if (session.hasOpenSession()) {
      session.closeSession();
    }

    // finalize the cryptoki once the last session is gone
    if (m_Sessions.size() == 0)
    {
      try {
        session.getckCryptoki().Finalize();
      } catch (ckException ckexception) {
        throw new p11Exception(ckexception);
      }
    }
  }

  /**
   * Also finalizes and unloads this session's cryptoki even if other sessions remain. Its own
   * Finalize error is ignored, which covers the case where finishSession already finalized. An
   * exception from finishSession skips Unload and, like one from Unload, is discarded.
   */
  public synchronized void terminateSession(p11Session sessionToTerminate)
  {
    try
    {
      finishSession(sessionToTerminate);

      try {
        sessionToTerminate.getckCryptoki().Finalize();
      }
      catch (Exception finalizeError)
      {
      }

      sessionToTerminate.getckCryptoki().Unload();
    }
    catch (Exception finishError)
    {
    }
  }

  /**
   * For each entry, closes all token sessions, finalizes the cryptoki and removes the entry. The
   * first exception silently stops the loop and leaves the remaining entries registered.
   */
  public synchronized void terminateAllSessions()
  {
    try
    {
      p11Session ses = null;

      Enumeration _en = m_Sessions.keys();
      Integer intKey;
      while ((_en != null) && (_en.hasMoreElements()))
      {
        intKey = (Integer)_en.nextElement();

        ses = (p11Session)m_Sessions.get(intKey);

        ses.getckToken().closeAllSessions();

        ses.getckCryptoki().Finalize();
        m_Sessions.remove(intKey);
      }
    }
    catch (Exception e)
    {
    }
  }

  public synchronized boolean haveSessions()
  {
    return !m_Sessions.isEmpty();
  }

  class DLLFileFilter
    implements FilenameFilter
  {
    String suffix;

    DLLFileFilter(String suffix)
    {
      this.suffix = suffix;
    }

    /**
     * Matches the suffix regardless of case, so both a.dll and A.DLL are accepted.
     */
    public boolean accept(File dir, String name)
    {
      if (name.toLowerCase().endsWith(this.suffix.toLowerCase())) {
        return true;
      }

      return false;
    }
  }
}
