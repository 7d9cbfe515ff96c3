/*
 * Extends the base applet so that init_Raw reads CIMApplet.properties, loads the CIM native
 * library and builds a CIMManager from the native wrapper, the JNI test-file path, the shared key,
 * the properties and the load flag. Station IDs come from that manager either synchronously or
 * through a GetStationIDWorker thread that the caller starts and then polls with
 * getStationIDAsyncRes. The worker field is the state shared by the starter, the worker thread and
 * the poller. The other overrides redirect config, temp and data directories to AppletUtilsKB and
 * fix the PKCS11 DLL name and DLL verification list.
 */
package cz.kb.pki.client.applet;

import com.baltimore.jcrypto.JCRYPTO;
import com.mimedex.apps.ivs.client.applet.AsyncResult;
import com.mimedex.apps.ivs.client.applet.PKIAppletRaw;
import com.mimedex.apps.ivs.client.manager.CIMManager;
import com.mimedex.apps.ivs.client.manager.PKIManager;
import com.mimedex.apps.ivs.client.manager.PKIMgrUtils;
import com.mimedex.apps.ivs.client.nativ.CIMNativeLibraryWrapper;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.devicemgr.dllloader.DllLoader;
import com.mimedex.security.devicemgr.dllloader.DllLoaderException;
import com.mimedex.security.devicemgr.dllloader.PathDllLoader;
import com.mimedex.security.devicemgr.dllverifier.DllVerifierFactory;
import com.mimedex.security.util.Base64Coder;

import cz.kb.ivs.common.CIMConst;
import cz.kb.pki.client.applet.util.AppletUtilsKB;
import cz.kb.pki.client.manager.PKIManagerKB;
import cz.kb.pki.client.nativ.CIMNativeLibraryWrapperKB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Upraveny applet pre KB.
 *
 */
public abstract class PKIAppletRawKB extends PKIAppletRaw {
	/**
	 * Manager pre CIM.
	 */
	protected CIMManager cimmanager = null;
	/**
	 * Podadresar pre kniznice CIM.
	 */
	private static final String CIM_LIB_DIR = "kbpki";
	/**
	 * Nazov kniznice bez suffixu.
	 */
	private static final String LIBRARY_NAME = "CIMNativeLib";
	/**
	 * URL pre stiahnutie CIM kniznice.
	 */
	private static String cimLibDwnUrl = null;
	/**
	 * Flag ci sa podarilo naloadovat CIM Lib.
	 */
	private boolean cimLibLoaded = false;
	
	private static final LLogger logger = LLoggerFactory.getLogger(PKIAppletRawKB.class);
	
	/**
	 * Inicializace.
	 */
	protected void init_Raw() {
		super.init_Raw();

		// Any exception here, including a null from getCimProperties or a failing CIMManager
		// constructor, is only logged and leaves cimmanager null.
		try {
			Properties cimProps = getCimProperties();
			// The URL must be set before loadCIMLibrary, which hands it to PathDllLoader.
			cimLibDwnUrl = cimProps.getProperty("library.url");
			loadCIMLibrary();
			// Runs after loadCIMLibrary, so the cimLibLoaded passed in is the outcome of the load
			// attempt.
			cimmanager = new CIMManager(this.getCIMNativLibWrapper(), this.getAbsLibFileName(), this.getShKey(), cimProps, cimLibLoaded);
		} catch (Exception e) {
			super.DEBUG_MSG("Unable to initialize CIM." + e.getMessage());
		} 
	}
	
	/**
	 * Zaregistruje vstupy na kontrolu pri init.
	 */
	protected void initDllVerificationInfrastructure() {
		// The third name comes from config, so verification covers whichever PKCS11 DLL is
		// configured.
		DllVerifierFactory.getInstance().setDllNames(new String[] { "lcpkcs11", "CAPI2_JNI", getConfiguredPKCS11DLL() });
		DllVerifierFactory.getInstance().performVerification();
	}

	protected String getPKIAppletConfigLocation() {
		return AppletUtilsKB.getPKIAppletConfigLoc(applicationName);
	}

	protected String getApplConfigLocation() {
		return AppletUtilsKB.getApplConfigLoc(this.applicationName, this.fileName);	  
	}

	protected String getTempDirLocation() {
		return AppletUtilsKB.getApplTempDir(applicationName);
	}
	
	protected String getApplicationDataDir(boolean create) {
		return AppletUtilsKB.getApplicationDataDir(create);
	}

	public String getAppletInfo() {
	    return "PKIApplet " + getAppletVersion() + ". Copyright LogicaCMG 2005.";
	  }

	public String getAppletVersion() {
	      // Combines a fixed applet version with the version reported by the JCRYPTO library.
	      return "shapp:7.1.1.0|ktpsp:" + JCRYPTO.getVersion();
	  }
	
	public String getConfiguredPKCS11DLL() {
		// Reads config property pkcs11.dll, falling back to mopkcs11.dll, and converts it with
		// PKIMgrUtils.toPathString.
		return PKIMgrUtils.toPathString(config.getConfigProperty("pkcs11.dll", "mopkcs11.dll"));
	}
	
	/**
	 * Login to PKCS11 token for signing.
	 *
	 * @return boolean Return true if successful (and false if failed).
	 */
	protected boolean loginSigningPKCS11_Raw(String label, String dll, String slot, String pin) {
		return super.loginSigningPKCS11_Raw(label, dll, slot, pin);
	}
	
	protected PKIManager createPKIManager(String locale) {
		return new PKIManagerKB(locale);
	}

	protected boolean shallLoadCAPIByDefault() {
		return false;
	}
	
	/**
	 * Shared key.
	 */
	protected String getShKey() {
		return CIMConst.SH_KEY_SEGMENT;
	}
	
	/**
	 * Get instancie pre JNI wrapper CIM kniznice.
	 */
	protected CIMNativeLibraryWrapper getCIMNativLibWrapper() {
		return CIMNativeLibraryWrapperKB.getInstance();
	}
	
	/**
	 * Test conf file.
	 * KB specificka kniznica.
	 */
	protected String getJNITestFileName() {
		return "kbjnitest.ini";
	}
	
	/**
	 * Cesta ku kniznicam.
	 * KB specificka kniznica.
	 */
	protected String getLibraryPath() {
		// For example, a user.home of /home/u on Unix gives /home/u/kbpki/nativLib.
		return  System.getProperty("user.home") + File.separator  + CIM_LIB_DIR + File.separator + "nativLib";
	}
	
	/**
	 * Ziska stationID z modulu CIM a vrati ho v Base64, pri chybe null.
	 */
	protected String getStationID_Raw(String nonce, String sessId, String jsValArr) {
		try {
			// Any exception, such as one from the manager, is logged, stored via setErrorMessage
			// and turned into a null return.
			return new String(Base64Coder.encode(cimmanager.getStationID(nonce, sessId, jsValArr)));
		} catch (Exception e) {
			DEBUG_MSG("An error occured while encoding stationID to Base64." + " Detail: " + e.getMessage());
			e.printStackTrace();
			setErrorMessage(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Holds the most recent worker; getStationIDAsyncRes reads its fields, and it is replaced only
	 * when it is not running.
	 */
	GetStationIDWorker worker; 
	
	/**
	 * Spusti worker thread pre ziskanie stationID.
	 */
	protected boolean getStationIDAsync_Raw(String nonce, String sessId, String jsValArr) {
		try {
			// isRunning is set before the thread starts, so a second call arriving before run
			// begins still sees a running worker and does not start another.
			if(worker == null || worker.isRunning == false) {
				worker = new GetStationIDWorker(nonce, sessId, jsValArr);
				worker.isRunning = true;
				new Thread(worker).start();
			} else {
				logger.logApp(3, "Cannot start worker, it is already running. Returning true, but this should not normally happen..", null);
				// The running worker keeps its original nonce, session ID and values; the new
				// arguments are ignored.
				return true;
			}
			
		} catch (Exception e) {
			logger.logApp(3, "getStationIDAsync failed", e);
			setErrorMessage(e.getMessage());
			return false;
		}
		System.out.println("exiting getStationIDAsync_Raw");
		return true;
	}
	
	public AsyncResult getStationIDAsyncRes() {
		AsyncResult result = new AsyncResult(false);
		
		// A worker that has not finished still has a null result and wasError false, so it reads
		// as unfinished; once run completes, either wasError gives an error result with a null ID,
		// or the Base64 ID is returned.
		if(this.worker.stationIDResult==null && worker.wasError == false) {
			System.out.println("not finished yet..");
			result = new AsyncResult(false);
		} else {
			System.out.println("finished, checking for error..");
			if(this.worker.wasError) {
				System.out.println("returning the ERROR flag.");
				result = new AsyncResult(true, true, (String)null);
			} else {
				System.out.println(String.format("not error, returning the stationID"));
				result = new AsyncResult(true, false, this.worker.stationIDResult);
			}
		}
		return result;
	}
	
	public Integer getProtectedModeAndZoneStatus_Raw() {
		return this.cimmanager.getProtectedModeAndZoneStatus();
	}
	
	/**
	 * Pristup k hodnotam v properties CIM modulu z resourcov.
	 */
	protected Properties getCimProperties() {
		try {
			// Looked up through the class loader, so the file must be at the root of the applet's
			// classpath.
			InputStream is = this.getClass().getClassLoader().getResourceAsStream("CIMApplet.properties");
			if(is == null) {
				DEBUG_MSG("Resource file CIMApplet.properties not found.");
				// Only IOException is caught below, so this NullPointerException propagates to the
				// caller, e.g. into init_Raw's catch.
				throw new NullPointerException("Resource file CIMApplet.properties not found.");
			}
			Properties p = new Properties();
			p.load(is);
			is.close();
			return p;
		} catch (IOException e) {
			e.printStackTrace();
			DEBUG_MSG("Unable to load CIMApplet.properties.");
		}
		// Reached only after an IOException; init_Raw then fails on getProperty and skips CIM
		// setup.
		return null;
	}
	/**
	 * Vrati cestu k testovaciemu JNI suboru v adresari kniznic.
	 */
	private String getAbsLibFileName() {
		String fileName = getLibraryPath();
		// A separator is added only if missing, giving e.g. .../nativLib/kbjnitest.ini.
		fileName += (fileName.endsWith("/") || fileName.endsWith("\\")) ? "" : File.separator;
		fileName += getJNITestFileName();
		return fileName;
	}
	
	/**
	 * Nacita CIM kniznicu. Ak sa ju nepodari nacitat, lokalnu kopiu zmaze a nacita ju znova.
	 */
	private void loadCIMLibrary() {
		try {
			// docasny adresar
			String baseTmpDir = System.getProperty("java.io.tmpdir");
			// Same separator rule; a tmpdir of /tmp yields /tmp/kbpki.
			baseTmpDir += (baseTmpDir.endsWith("/") || baseTmpDir.endsWith("\\")) ? "" : File.separator;
			File tmpDir = new File(baseTmpDir + CIM_LIB_DIR);
			if (!tmpDir.isDirectory()) {
				tmpDir.mkdirs();
			}
			
			File permDir = new File(getLibraryPath());
			if (!permDir.isDirectory()) {
				permDir.mkdirs();
			}
			
			String finalDir = permDir.getAbsolutePath();
			finalDir += (finalDir.endsWith("/") || finalDir.endsWith("\\")) ? "" : File.separator;
			
			// mapLibraryName adds the platform prefix and suffix, e.g. CIMNativeLib.dll on Windows
			// or libCIMNativeLib.so on Linux.
			String nativeLibName = System.mapLibraryName(LIBRARY_NAME);
			// Path of the copy in the permanent directory, used below for deletion and for the
			// version query.
			String actualLibFileName = finalDir + nativeLibName;
			
			DEBUG_MSG("Temporary directory: " + tmpDir.getAbsolutePath());
			DEBUG_MSG("Final dir: " + permDir.getAbsolutePath());
			
			DllLoader dllLoader = new PathDllLoader(tmpDir.getAbsolutePath(), permDir.getAbsolutePath(), cimLibDwnUrl);
			int result = dllLoader.loadDll(LIBRARY_NAME);
			// On failure the local copy is deleted and loadDll is retried once; if deletion fails,
			// result stays failed and no retry happens.
			if (DllLoader.RESULT_LOAD_FAILED == result) {
				DEBUG_MSG("Failed to load library. Local library will be replaced and loaded again.");
				File localFile = new File(actualLibFileName);
				boolean delRes = localFile.delete();
				if(delRes == true) {
					DEBUG_MSG("Untrusted local library was successfully deleted. Loading new trusted library.");
					result = dllLoader.loadDll(LIBRARY_NAME);
				} else {
					DEBUG_MSG("Unable to delete local library.");
				}
			}

			// Both loaded and already-loaded count as success; any other result leaves
			// cimLibLoaded false.
			if (DllLoader.RESULT_LOADED == result || DllLoader.RESULT_ALREADY_LOADED == result) {
				DEBUG_MSG(LIBRARY_NAME + " library successfully loaded - version: " + getCIMNativLibWrapper().getDLLVersionInfo(actualLibFileName) + ".");
				cimLibLoaded = true;
			} else {
				DEBUG_MSG(LIBRARY_NAME + " library was NOT loaded.");
			}
		} catch (DllLoaderException e) {
			e.printStackTrace();
			DEBUG_MSG("WARNING - Failed to initialize DllLoader. No dlls will be loaded.");
		} catch (Throwable t) {
			t.printStackTrace();
			DEBUG_MSG("WARNING - Failed to initialize DllLoader. No dlls will be loaded." +
					" Probably insufficient file permissions.");
		}
	}
	
	/**
	 * Ak cimlib je v poriadku.
	 * @return true, alebo false.
	 */
	protected boolean getCIMLibLoaded() {
		return cimLibLoaded;
	}
	
	/**
	 * Worker thread, ktory asynchronne ziska stationID z CIM a vysledok zakoduje do Base64.
	 */
	private class GetStationIDWorker implements Runnable {
		String nonce;
		String sessID;
		String jsValArr;
		/**
		 * The initial null and false are what the poller treats as not finished.
		 */
		String stationIDResult = null;
		boolean wasError = false;
		volatile boolean isRunning = false;
		
		private GetStationIDWorker(String nonce, String sessID, String jsValArr) {
			this.nonce = nonce;
			this.sessID = sessID;
			this.jsValArr = jsValArr;
		}



		@Override
		public void run() {
			System.out.println("GetStationIDWorker started");  
			byte[] resStationID = null;
			String resStationIDB64 = null;
			try {
				resStationID = cimmanager.getStationID(nonce, sessID, jsValArr);
				if(resStationID != null) {
					resStationIDB64 = new String(Base64Coder.encode(resStationID));
				}
			} catch(Exception e) {
				logger.logApp(3, "Failed to run the getStation ID.", e);
				setErrorMessage(e.getMessage());
				resStationIDB64 =  null;
			}
			System.out.println("Station ID obtained.");
			// Null here arises from an exception or from getStationID returning null; both are
			// reported as an error.
			if(resStationIDB64 == null) {
				wasError = true;
			} else {
				this.stationIDResult = resStationIDB64;
				wasError = false;
			}
			
			// Cleared last, after the result fields are written, so getStationIDAsync_Raw can
			// start a new worker only once this one's outcome is stored.
			this.isRunning  = false;
		}
		
	}
	
}
