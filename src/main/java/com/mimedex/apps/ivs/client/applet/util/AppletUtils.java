/*
 * Static helpers that find per-user folders and files under the user's home directory, detect the
 * JVM vendor and version, search for a native library, and register the JCRYPTO security provider.
 * The first result of the home, data-folder and keys-folder lookups and of the vendor check is
 * cached in static fields. After that, changes to PKI_DIR, CSPKIKEYS_DIR or system properties have
 * no effect on them. getApplicationDir builds on getUserHomeDir and addSlash, and the config and
 * temp lookups build on getSpecApplicationDir, which creates folders on disk. initJCRYPTOProvider
 * uses getJREType and getJREVersion to choose where the provider goes in the list.
 */
package com.mimedex.apps.ivs.client.applet.util;

import com.baltimore.jcrypto.provider.JCRYPTO;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.util.X509Utils;

import java.io.File;
import java.security.Security;
import java.util.StringTokenizer;

public class AppletUtils 
{
	public final static String PROP_SUFFIX = ".properties";
	public final static String TEMPDIR = "temp";
	private static final LLogger logger = LLoggerFactory.getLogger(AppletUtils.class);
	
	/**
	 * Public and not final, but it is read only on the first successful getApplicationDataDir
	 * call, because that result is cached.
	 */
	public static String PKI_DIR = "ivspki";
	public static String PKIAPPLET_CONFIG = "IVSApplet.properties";
	public static String CSPKIKEYS_DIR = "cspkiCert";
	
	public final static int UNKNOWN = 0;
	public final static int NETSCAPE = 1;
	public final static int MICROSOFT = 2;
	public final static int SUN = 3;
	
	public final static int JRE_10 = 10;
	public final static int JRE_11 = 11;
	public final static int JRE_12 = 12;
	public final static int JRE_13 = 13;
	public final static int JRE_14 = 14;
	public final static int JRE_15 = 15;
	public final static int JRE_16 = 16;
	public final static int JRE_VER_UNKNOWN = -10;

	/**
	 * -1 means the vendor has not been checked yet; the first getJREType call replaces it with
	 * UNKNOWN, NETSCAPE, MICROSOFT or SUN.
	 */
	private static int m_jreType = -1;
	private static String m_userHome = null;
	private static String m_appData = null;
	private static String m_keysData = null;

	private static final String CONFIG_FILE = "SCApplet.properties";

	public static String getUserHomeDir()
	{
		if (m_userHome == null)
		{
			// Only a default branch exists, so every vendor type takes user.home, which addSlash
			// then ends with a separator.
			switch (getJREType())
			{
			default: //AppletUtils.NETSCAPE, AppletUtils.SUN
				m_userHome = System.getProperty("user.home");
				// ensure home ends with a slash
				m_userHome = addSlash(m_userHome);
			}// switch
		}// if
		return m_userHome;
	}// getUserHomeDir

	public static String getApplicationDataDir() throws SecurityException
	{
		return getApplicationDataDir(true);
	}// getApplicationDataDir

	/**
	 * The cache is filled only when a path comes back. A first call with p_create false on a
	 * missing folder leaves m_appData null, so a later call can still create it.
	 */
	public static String getApplicationDataDir(boolean p_create) throws SecurityException
	{
		if (m_appData == null)
			m_appData = getApplicationDir(PKI_DIR, p_create);
		return m_appData;
	}// getApplicationDataDir

	public static String getApplicationKeysDir() throws SecurityException
	{
		return getApplicationKeysDir(true);
	}// getApplicationKeysDir

	public static String getApplicationKeysDir(boolean p_create) throws SecurityException
	{
		if (m_keysData == null)
			m_keysData = getApplicationDir(CSPKIKEYS_DIR, p_create);
		return m_keysData;
	}// getApplicationKeysDir

	public static String getSpecApplicationDir(String appName) throws SecurityException
	{
		// If there is no data folder, "" becomes just the separator after addSlash, so the path is
		// resolved from the file system root, e.g. "/app/".
		String dir = getApplicationDataDir(true);
		if (dir == null)
			dir = "";

		dir = addSlash(dir);

		if (appName != null)
		{
			dir = addSlash(dir + appName);
		}// if
		// create entire path for C:\\appName
		// if it already exists, mkdirs() will simply return false (ignored in this case)
		new File(dir).mkdirs();

		return dir;
	}// getSpecApplicationDir

	/**
	 * Turns both kinds of slash into the platform separator, e.g. "a/b\\c" becomes "a\\b\\c" on
	 * Windows and "a/b/c" on Unix; any other separator throws.
	 */
	public static String toPath(String p_path) {
		if (File.separatorChar == '\\')
			return p_path.replace('/', File.separatorChar);
		if (File.separatorChar == '/')
			return p_path.replace('\\', File.separatorChar);
		throw new IllegalStateException("unsupported File.separatorChar - " + File.separatorChar);
	}// toPath

	public static int getJREType()
	{
		// Microsoft and Netscape are taken only if their security class loads; if it does not, the
		// failure is logged and the type stays UNKNOWN.
		if (m_jreType == -1)
		{
			String s = System.getProperty("java.vendor");
			m_jreType = AppletUtils.UNKNOWN;
			if (s != null)
			{
				if (s.startsWith("Sun"))
				{
					m_jreType = AppletUtils.SUN;
				}// if
				else if (s.startsWith("Microsoft"))
				{
					try
					{
						Class.forName("com.ms.security.PolicyEngine");
						m_jreType = AppletUtils.MICROSOFT;
					}// try
					catch (ClassNotFoundException e1)
					{
						// ignore
						logger.logApp(3, "PolicyEngine failed", e1);
					}// catch
				}// else if
				else if (s.startsWith("Netscape"))
				{
					try
					{	
						Class.forName("netscape.security.PrivilegeManager");
						m_jreType = AppletUtils.NETSCAPE;
					}// try				
					catch (ClassNotFoundException e)
					{
						// ignore
						logger.logApp(3, "PrivilegeManager failed", e);
					}// catch
				}// else if
			}// if
		}// if

		return m_jreType;
	}// getJREType

	public static int getJREVersion()
	{
		// Checked by prefix, e.g. "1.4.2_05" gives JRE_14, while "1.8.0" or "11.0.2" match no
		// prefix and give JRE_VER_UNKNOWN.
		String jreVersion = System.getProperty("java.version");
		
		if (jreVersion.startsWith("1.2"))
			return JRE_12;
		
		if (jreVersion.startsWith("1.3"))
			return JRE_13;
			
		if (jreVersion.startsWith("1.4"))
			return JRE_14;
			
		if (jreVersion.startsWith("1.5"))
			return JRE_15;
			
		if (jreVersion.startsWith("1.6"))
			return JRE_16;
			
		if (jreVersion.startsWith("1.0"))
			return JRE_10;
			
		if (jreVersion.startsWith("1.1"))
			return JRE_11;
		
		return JRE_VER_UNKNOWN;
	}
	
	/**
	 * Returns home + p_directory + separator. A missing folder is created when p_create is true,
	 * whether or not mkdirs succeeds; otherwise the result is null.
	 */
	protected static String getApplicationDir(String p_directory, boolean p_create) throws SecurityException
	{
		if (p_directory == null)
		{
			throw new NullPointerException("directory cannot be null");
		}// if

		String result = getUserHomeDir();
		if (result != null)
		{
			result = addSlash(result + p_directory);
			File dir = new File(result);

			if (! dir.exists())
			{
				if (p_create)
				{
					dir.mkdirs();
				}// if
				else
				{
					result = null;
				}// else
			}// if
		}// if

		return result;
	}// getApplicationDir

	/**
	 * A path that already ends with either kind of slash is kept as it is, so "C:\\x\\" is not
	 * doubled; null passes through.
	 */
	protected static String addSlash(String p_path)
	{
		if (p_path != null)
		{
			if (!p_path.endsWith("\\")
			&&  !p_path.endsWith("/")
			)
			{
				p_path = p_path + File.separator;
			}// if
		}// if
		return p_path;
	}// addSlash

	private static String checkFileExists(String dir, String file) throws SecurityException
	{
		// With a null dir the name is resolved against the working directory. Only an existing
		// regular file gives its absolute path.
		File f = new File(toPath((dir != null ? dir + File.separator : "") + file));
		return (f.exists() && f.isFile()) ? f.getAbsolutePath() : null;
	}// checkFileExists

	/* This method tries to find DLL library and return its path.
	 * The passed file name may reside directly in the current
	 * directory, or on the JVM
	 * library path, or in one of the special directories
	 * (Windows or system)
	 */
	public static String getDLLLocation(String p_dll)
	{
		// Places are searched in order: the working directory, com.ms.windir, com.ms.sysdir, then
		// each entry of java.library.path split only on ';'. The first match wins, and a null name
		// gives null.
		String newDll = null;

		if (p_dll != null)
		{
			// check in current directory
			newDll = checkFileExists(null, p_dll);
			if (newDll != null)
				return newDll;

			// check in system directories
			newDll = checkFileExists(System.getProperty("com.ms.windir"), p_dll);
			if (newDll != null)
				return newDll;

			newDll = checkFileExists(System.getProperty("com.ms.sysdir"), p_dll);
			if (newDll != null)
				return newDll;

			// check in JVM library path
			String libPath = System.getProperty("java.library.path");

			if (libPath != null)
			{
				StringTokenizer st = new StringTokenizer(libPath, ";");

				while(st.hasMoreTokens() && newDll == null)
				{
					newDll = checkFileExists(st.nextToken(), p_dll);
				}// while
			}// if
		}// if

		return newDll;
	}// getDLLLocation

	public static String getPKIAppletConfigLoc(String applName)
	{
		String path = getSpecApplicationDir(applName);
		String result = "";

		if (path != null)
			result = path + File.separator + PKIAPPLET_CONFIG;

		return result;
	}

	public static String getApplConfigLoc(String p_appName, String p_fileName)
	{
		String path = getSpecApplicationDir(p_appName);
		String result = "";

		if (path != null)
		{
			// A null file name falls back to the app name plus ".properties", e.g. app "ivs" gives
			// ".../ivspki/ivs/ivs.properties".
			result = path + File.separator + (p_fileName == null ? p_appName + PROP_SUFFIX : p_fileName);
		}// if

		return result;
	}// getApplConfigLoc

	public static String getApplConfigLoc(String appName)
	{
		return getApplConfigLoc(appName, null);
	}// getApplConfigLoc

	public static String getApplTempDir(String p_appName)
	{
		// Creates a "temp" subfolder inside the app's spec folder.
		String dirName = getSpecApplicationDir(p_appName) + File.separator + TEMPDIR + File.separator;

		new File(dirName).mkdirs();
		return dirName;
	}// getApplTempDir

	public static String getOldConfigLocation()
	{
		// If there is no home folder, the bare file name is returned and is resolved against the
		// working directory.
		String result = CONFIG_FILE;
		String path = getUserHomeDir();

		if (path != null)
		{
			result = path + File.separator + "Application Data" +
					 File.separator + "ExampleVendor" + File.separator + result;
		}// if

		return result;

	}// GetOldConfigLocation

	public static void initJCRYPTOProvider()
	{
		JCRYPTO jcrypto = new JCRYPTO();

		// Under Microsoft the provider goes first, under 1.3 it goes second, and otherwise
		// addProvider appends it after the providers already registered.
		if (getJREType() == MICROSOFT)
		{
			Security.insertProviderAt(jcrypto, 1);
		}// if
		else
		if (getJREVersion() == JRE_13)
		{
			System.out.println("Detected JRE 1.3, provider put on the 2nd place.");
			Security.insertProviderAt(jcrypto, 2);
		}
		else
		{
			System.out.println("Detected JRE " + getJREVersion() + ", provider put on the 1st place.");
			Security.addProvider(jcrypto);
		}// else

		X509Utils.addMissingKTClasses();
	}// initJCRYPTOProvider
}
