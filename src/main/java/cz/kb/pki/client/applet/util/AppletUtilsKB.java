/*
 * Builds file-system paths for per-application data, config files and temp folders under a cached
 * kbpki data directory, creating directories along the way. getApplicationDataDir resolves the
 * base once through the inherited getApplicationDir and caches it in m_appData.
 * getKBApplicationDir appends an application name and creates that folder, and the config and temp
 * helpers build on its result.
 */
package cz.kb.pki.client.applet.util;

import com.mimedex.apps.ivs.client.applet.util.AppletUtils;

import java.io.File;

public class AppletUtilsKB extends com.mimedex.apps.ivs.client.applet.util.AppletUtils {

  public final static String PROP_SUFFIX = ".properties";
  public final static String TEMPDIR = "temp";

  public static String getApplicationDataDir()
    throws SecurityException {
    return getApplicationDataDir(true);
  }
  /**
   * After the first call the value is cached in m_appData, so create only matters on that first
   * call; later calls return the cached path whatever create is.
   */
  public static String getApplicationDataDir(boolean create)
    throws SecurityException {

    if (m_appData == null) {
      m_appData = AppletUtils.getApplicationDir(KBPKI_DIR, create);
    }
    return m_appData;
  }

  public static String KBPKI_DIR = "kbpki";
  public static String PKIAPPLET_CONFIG="PKIApplet.properties";
  public static String KBPKIKEYS_DIR = "kbpkiCert";
    
  public static String getKBApplicationDir(String appName)
      throws SecurityException {
    String dir = getApplicationDataDir(true);
    // A null base becomes an empty string, so the concatenation below never yields the text null.
    if (dir == null)
      dir = "";
    dir = addSlash(dir);
    if (appName != null)
      dir = addSlash(dir + appName);
    File file = new File(dir);
    // The mkdirs result is ignored, so an existing folder and a failed creation both still return
    // the path.
    file.mkdirs();
    return dir;
  }

  public static String getPKIAppletConfigLoc(String applName) {
	  String path = getKBApplicationDir(applName);
	  String result = "";
	  if (path != null)
		  result = path + File.separator + PKIAPPLET_CONFIG;

	  return result;
  }

  public static String getApplConfigLoc(String applName, String fileName) {
    String path = getKBApplicationDir(applName);
    String result = "";
    if (path != null)
      result = path + File.separator + (fileName == null ? applName + PROP_SUFFIX : fileName);

    return result;
  }

  public static String getApplConfigLoc(String applName) {
    return getApplConfigLoc(applName, null);
  }
  
  public static String getApplTempDir(String applName)
  {
		// The temp folder sits inside the application directory and is created here, so callers
		// can write into it at once.
		String tempDirStr =  getKBApplicationDir(applName) + File.separator + TEMPDIR + File.separator;
		File tempDir = new File(tempDirStr);
		tempDir.mkdirs(); // Make sure directory exists
		return tempDirStr;
  }

  private static String m_appData = null;
}
