package com.mimedex.security.devicemgr.dllverifier;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class implements IDllVerifier interface to allow verification over the hash and DLL size.
 * For correct verification the verification server must be available and necessary properties
 * for connection to the server should be provided as the resource with name "HashAndSizeDllVerifierImpl.properties"
 */
public class HashAndSizeDllVerifierImpl implements IDllVerifier
{
  private static final LLogger logger = LLoggerFactory.getLogger(HashAndSizeDllVerifierImpl.class);

  public static final String PARAM_URL_PREFIX       = "url.prefix";
  public static final String PARAM_URL_SUFFIX       = "url.suffix";
  public static final String PARAM_URL_DOCBASE      = "url.docbase";
  public static final String PARAM_URL_CODEBASE     = "url.codebase";
  public static final String PARAM_URL_CONFLIBHASH  = "url.confirmlibhash";
  protected String urlSuffix;
  protected String urlPrefix;
  protected String documentBaseUrl;
  protected String codeBaseUrl;
  protected String confirmLibHashUrl;

  protected DllVerificationInfo[] m_infos;
  protected String[] m_dllNames;
  protected File[] m_dllAbsoluteFiles;
  protected boolean m_verified;

  protected HashAndSizeDllVerifierImpl()
  {
    logger.logApp(1, "Creating instance of " + getClass().getName(), null);

    try
    {
      m_verified = false;
      m_dllNames = null;
      m_dllAbsoluteFiles = null;
      InputStream is = getClass().getClassLoader().getResourceAsStream("HashAndSizeDllVerifierImpl.properties");

      if (is == null)
        throw(new NullPointerException("resource not found: HashAndSizeDllVerifierImpl.properties"));

      Properties p = new Properties();
      p.load(is);
      is.close();
      confirmLibHashUrl = p.getProperty("verification.servlet.url");

      // A missing verification.servlet.url is reported with the same message as a missing
      // resource. Either failure ends up wrapped in the IllegalStateException below.
      if (confirmLibHashUrl == null)
        throw(new NullPointerException("resource not found: HashAndSizeDllVerifierImpl.properties"));
    }
    catch(Exception e)
    {
      IllegalStateException ee = new IllegalStateException("exception found during verifier init");
      ee.initCause(e);
      throw ee;
    }
  }

  protected String preprocesName(final String dllName) {
      // names containing a path separator are kept as they are,
      // short names lose their .DLL/.SO suffix
        if (dllName.split("\\\\").length>1 || dllName.split("/").length>1){
        logger.logApp(1,"    absolute file detected, suffix wont be removed:"+dllName,null);
        return dllName;
      }
      else if (dllName.toUpperCase().endsWith(".DLL") || dllName.toUpperCase().endsWith(".SO")){
          logger.logApp(1,"    removed suffix:"+dllName,null);
          return dllName.substring(0,dllName.lastIndexOf("."));
        }
      else return dllName;
  }

  /**
   * Sets names of DLLs to verify, clears previous dllnames/library status, parses the
   * dllNames and tries to find associated File objects.
   */
  public void setDllNames(String[] dllNames)
  {
    logger.logApp(1, "(Re)Setting DLLs for verification (global flag reset):", null);

    m_verified = false;

    for (int i = 0; i < dllNames.length; i++)
    {
      logger.logApp(1, "  " + dllNames[i], null);
      // The caller's array is rewritten in place and then kept as the current list.
      dllNames[i] = preprocesName(dllNames[i]);
    }

    m_dllNames = dllNames;
    createDllInfos();
  }

  public void addDllName(String dllName) {
    if (m_dllNames != null){
      // Duplicates are detected after preprocessing, so "foo.dll" and "foo" count as the same
      // name.
      m_verified = false; // the new set of libraries is approved only by the next performVerification
      ArrayList arrayList = new ArrayList();
      final String preprocessedDLLName = preprocesName(dllName);
      boolean bExists = false;
      for (int i = 0;i<m_dllNames.length; i++) {
        if (m_dllNames[i].equals(preprocessedDLLName)) {
          bExists = true;
        }
        arrayList.add(m_dllNames[i]);
      }
      if (!bExists) arrayList.add(preprocessedDLLName);
      m_dllNames = (String[])arrayList.toArray(new String[0]);
      createDllInfos();
    }
    else
      logger.logApp(3, "No DLL names found, previous verifications did not succeed, no more DLL can be added", null);
  }
  /**
   * This method allows you to add a DLL to array of DLL names and
   * change the name (while adding the DLL). The behavior in invalid
   * usage cases is the same as in <b>addDllName(String dllName)</b> method
   * @param tempDllName The name of the DLL which is already added
   * @param dllName The name which should substitute the first one
   */
  public void addDllName(String tempDllName, String dllName){
    if (m_dllNames == null)
      setDllNames(new String[]{tempDllName});
    else
      addDllName(tempDllName);
    // This relies on m_dllNames and m_infos being index-aligned after createDllInfos. The rename
    // leaves the info's file data, taken from tempDllName, unchanged.
    int pos = -1;
    // the names are not sorted, so a linear search is needed
    if ((pos = Arrays.asList(m_dllNames).indexOf(preprocesName(tempDllName))) >= 0){
      m_dllNames[pos] = dllName;
      m_infos[pos].setName(dllName);
    }
    else
      logger.logApp(3, "No DLL names found.", null);
  }

  /**
   * Verifies a DLL and returns either <b>true</b> for a dll which should be loaded, or false if DLL
   * should be rejected. The DLL is only approved after a successful <b>performVerification</b> call.
   *
   * @param dllName - DLL name. Either absolute name (with full path), or a file name searched on java.library.path.
   * @param fullPathProvided - if true, dllName is used as the file path, otherwise the file is searched on java.library.path.
   * @return  true - if the global verification flag is set and the file has the same size and hash value as one of the
   * DLLs provided by setDllNames/addDllName
   * false - otherwise
   */
  public boolean isDllVerified(String dllName, boolean fullPathProvided)
  {
    // Only a TRUSTED answer from performVerification sets this flag. Every change to the name list
    // clears it again.
    if (!m_verified){
      logger.logApp(1,"dll verification rejected, global verification flag is false",null);
      return false;
    }
    File testedDll = null;
    if (fullPathProvided)
      testedDll = new File(dllName);
    else
      testedDll = searchOnPath(System.mapLibraryName(dllName));
    // This throws when a short name is not found on java.library.path; it does not return false.
    if (testedDll == null)
      throw new NullPointerException("dll file can't be null");
    DllVerificationInfo testedInfo = new DllVerificationInfo(testedDll);
    for (int i=0;i<m_infos.length;i++){
      DllVerificationInfo info = m_infos[i];
      if (info.compare(testedInfo)){
        logger.logApp(5,"match found - library approved for : "+dllName+"; full path flag: "+fullPathProvided,null);
        return true;
      }
    }
    logger.logApp(5,"verification rejected, no matching hash value found for : "+dllName+"; full path flag: "+fullPathProvided,null);
    return false;
  }

  /**
   * Creates the arrays:
   *   dll names,
   *   dll absolute files,
   *   dll verification infos
   * for all DLL names available at the moment. When there's an error, dll names and infos are lost
   * and the verification flag is reset.
   */
  protected void createDllInfos()
  {
    try
    {
      List names = new ArrayList();
      List absFiles = new ArrayList();
      List infos = new ArrayList();

      for (int i = 0; i < m_dllNames.length; i++)
      {
        logger.logApp(1, "Processing DLL:" + m_dllNames[i], null);
        File absFile = createAbsoluteName(m_dllNames[i]);
        DllVerificationInfo info = null;

        if (absFile != null)
        {
          info = new DllVerificationInfo(absFile);

          if (info != null)
          {
            names.add(m_dllNames[i]);
            absFiles.add(absFile);
            infos.add(info);
            logger.logApp(1, "template DllVerificationInfo created:" + info.toString(), null);
          }
          else
          {
            logger.logApp(1, "Can't create DllVerificationInfo. Skipping name: " + m_dllNames[i], null);
          }
        }
        else
        {
          logger.logApp(1, "Can't create absolute file. Skipping name: " +
                        m_dllNames[i], null);
        }
      }

      // Names whose file cannot be found are dropped. These three arrays therefore stay
      // index-aligned and may be shorter than the input.
      m_dllNames = (String[])names.toArray(new String[0]);
      m_dllAbsoluteFiles = (File[])absFiles.toArray(new File[0]);
      m_infos = (DllVerificationInfo[])infos.toArray(new DllVerificationInfo[0]);
    }
    catch(Exception e)
    {
      logger.logApp(3, "Exception while creating dllinfos", e);
      // m_dllNames becomes null here, so addDllName(String) refuses further names until
      // setDllNames is called again.
      m_infos = null;
      m_dllNames = null;
      m_verified = false;
    }
  }

  /**
   * Tries to find the absolute filename according to input file string.
   * If the input is not an absolute name, this command tries to find the file
   * according to java.library.path system property (searches all directories)
   * @param dllName
   * @return null = failed, not null = file with absolute path was created
   */
  protected File createAbsoluteName(String dllName)
  {
    File dll = new File(dllName);

    if (dll.isAbsolute())
      return dll;
    else{
      // mapLibraryName adds the platform's prefix and suffix back, for example "foo" becomes
      // "foo.dll" on Windows or "libfoo.so" on Linux.
      String dllFileName = System.mapLibraryName(dllName);
      return searchOnPath(dllFileName);
    }
  }

  /**
   * Looks for a file <b>dllName</b> on the path.
   * @param dllName - name of the dll file
   * @return null - if the file wasnt found, File object if the file exists on the path.
   */
  protected File searchOnPath(String dllName){
    String path = System.getProperty("java.library.path");
    String pathSeparator = System.getProperty("path.separator");
    String fileSeparator = System.getProperty("file.separator");
    StringTokenizer tok = new StringTokenizer(path,pathSeparator);
    while(tok.hasMoreTokens()){
      String dir = tok.nextToken();
      File candidate = null;
      if(dir.endsWith(fileSeparator))
        candidate = new File(dir+dllName);
      else
        candidate = new File(dir+fileSeparator+dllName);
      // Relative entries in java.library.path never match. The first matching directory in path
      // order wins.
      if (candidate.isAbsolute() && candidate.exists())
        return candidate;
    }
    return null;
  }

  /**
   * Parameters are ignored by this verifier.
   */
  public void setParameters(Hashtable params)
  {}

  protected String computeVerificationUrl(String dllInfos)
  {
    // Only "|" is percent-encoded; every other character of the joined infos goes into the query
    // string unchanged.
    return confirmLibHashUrl + "?q=" + dllInfos.replace("|", "%7C");
  }

  /**
   * Returns verification status as string from server
   *
   * @param queryString the DLL infos sent to the server
   * @return the first line of the server response
   */
  protected String getDllServerStatus(String queryString)
    throws MalformedURLException, IOException
  {
    URL url = new URL(computeVerificationUrl(queryString));
    logger.logApp(1, "verification URL:" + url.toString(), null);

    HttpURLConnection con = (HttpURLConnection)url.openConnection();

    if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
      throw new IOException("Bad return code:" + con.getResponseCode() + ":" +
                            con.getResponseMessage());

    int len = con.getContentLength();

    // getContentLength returns -1 when the server sends no length, so this limit only rejects
    // responses that declare more than 300 bytes.
    if (len > 300)
      throw new IOException("Response too long:" + len);

    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
    // Only the first line is read. An empty body makes ln null and the next line throws; both
    // callers catch that and treat it as a rejection.
    String ln = in.readLine();

    if (ln.endsWith("\n"))
      ln = ln.substring(0, ln.length() - 1);

    logger.logApp(1, "received from server:" + ln, null);
    return ln;
  }

  public void performVerification()
  {
    try
    {
      if (m_infos == null || m_dllNames == null)
        throw new NullPointerException("no dll infos or no dllnames - no verification possible");

      logger.logApp(1, "asking server for verification status", null);
      StringBuffer sb = new StringBuffer();
      for (int i=0;i<m_infos.length;i++){
        // Every info is followed by "|", so two libraries give "a|b|". With no infos the query is
        // empty and the server alone decides the answer.
        sb.append(m_infos[i]).append("|");
      }
      String dllInfos = sb.toString();
      String result = getDllServerStatus(dllInfos);

      // The server judges the whole set at once. Any answer other than exactly TRUSTED or
      // UNTRUSTED throws, and the catch below clears the flag.
      if (result.equals("TRUSTED"))
      {
        logger.logApp(5, "libraries considered as trusted by the server", null);
        m_verified = true;
      }
      else if (result.equals("UNTRUSTED"))
      {
        logger.logApp(5, "libraries considered as UNtrusted by the server", null);
        m_verified = false;
      }
      else
        throw new IllegalArgumentException("Unknown result:" + result);
    }
    catch(Exception e)
    {
      m_verified = false;
      logger.logApp(3, "Exception during batch verification, will not aprove any library", e);
    }
  }

  /**
   * This checks a single library against the server. It ignores the global flag and the template
   * infos.
   */
  public boolean isDllVerified(String dllName, byte[] data)
  {
    try
    {
      DllVerificationInfo info = new DllVerificationInfo(dllName,data);
      String res = getDllServerStatus(info.toString());
      return res.equals("TRUSTED");
    }
    catch(Exception e)
    {
      logger.logApp(3, "Exception while verifying, refusing dll aproval", e);
      return false;
    }
  }

  public DllVerificationInfo[] getDllVerificationInfos(){
    if (m_infos != null){
      // Only the array is copied; the DllVerificationInfo objects are shared with this verifier.
      DllVerificationInfo[] copy = new DllVerificationInfo[m_infos.length];
      System.arraycopy(m_infos,0,copy,0,m_infos.length);
      return copy;
    }
    else return null;
  }

}
