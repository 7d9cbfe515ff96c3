package com.mimedex.apps.ivs.client.applet;

import com.baltimore.jcrypto.JCRYPTO;
import com.mimedex.apps.ivs.client.applet.util.AppletUtils;
import com.mimedex.apps.ivs.client.manager.ISignCallback;
import com.mimedex.apps.ivs.client.manager.PKIManager;
import com.mimedex.apps.ivs.client.manager.PKIMgrConstants;
import com.mimedex.apps.ivs.client.manager.PKIMgrUtils;
import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.cryptoapi.CAPIHandler;
import com.mimedex.security.device.CryptoDevException;
import com.mimedex.security.device.CryptoDevice;
import com.mimedex.security.devicemgr.dllloader.DefaultDllLoader;
import com.mimedex.security.devicemgr.dllloader.DllLoader;
import com.mimedex.security.devicemgr.dllloader.DllLoaderException;
import com.mimedex.security.pkcs11.provider.LCPROVIDER_PKCS11;
import com.mimedex.security.pkcs_7.asn1.IssuerAndSerialNumber;
import com.mimedex.security.util.Base64Coder;

import java.applet.Applet;
import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * This is the shared applet base. init_Raw reads the config files and applet parameters, registers
 * providers and loads native libraries. The _Raw methods delegate to pkiManager and turn
 * exceptions into a null or false result plus an error message.
 */
abstract public class PKIAppletRaw extends Applet implements IPKIApplet, PKIMgrConstants, IInstallable {

    private static final LLogger logger = LLoggerFactory.getLogger(PKIAppletRaw.class);

    protected boolean        bIsNetscape          = false;
    protected boolean        bIsIE                = false;
    protected String     applicationName = "DefaultApp"; // this attribute should be set appropriately in inherited applet classes
    protected String     fileName = null;         // used for a different application config file name

    protected PKIAppletConfig config = null;
    protected ApplicationConfig    applConfig = null;

    // if the applet initialization fails, somehow, the applet is able to intercept exceptions and prevent from application crash
    protected boolean    bAppletInitialized  = false;

    protected final static boolean    DEBUG_ON           = true;

    protected PKIManager pkiManager; // the object in which the requests (login, certificate listing, ...) are delegated to
    protected boolean    bIsDeviceInstalled  = false;
    protected String localeParam;

    public abstract void init(); // each applet must have theirs own init method

    /**
     * Initializes the applet from the percpective of the PKIApplet
     */
    protected void init_Raw() {
        // The order matters. The codebase check runs before any config file, provider or native
        // library is touched. pkiManager must exist before the dialog settings are applied. An
        // illegal codebase is rethrown so that init fails outright. Any other Throwable only
        // leaves bAppletInitialized false and skips every later step.
        try {
            // hacking the standard applet init, deny the applet to print into the browser area
            this.setSize(0, 0);

            System.out.println("[PKIApplet.init()] " + getAppletInfo());
            System.out.println("[PKIApplet.init()] CLASS PATH: " + System.getProperty("java.class.path"));
            System.out.println("[PKIApplet.init()] JAVA HOME: " + System.getProperty("java.home"));
            System.out.println("[PKIApplet.init()] USER HOME: " + System.getProperty("user.home"));

            // store the browser information
            try
            {
                System.out.println("[PKIApplet.init()] JAVA VENDOR: " + System.getProperty("java.vendor"));
                // If neither vendor string matches, both browser flags stay false. If reading the
                // property is denied, the SecurityException is printed and initialization
                // continues.
                if (System.getProperty("java.vendor").toLowerCase().contains("netscape"))
                {
                        bIsNetscape = true;
                        bIsIE       = false;
                }
                else if (System.getProperty("java.vendor").toLowerCase().contains("microsoft"))
                {
                        bIsIE       = true;
                        bIsNetscape = false;
                }
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }

            verifyCodebaseDocbase();

            try {
                config = new PKIAppletConfig(getPKIAppletConfigLocation());
                config.load();

                applConfig = new ApplicationConfig(getApplConfigLocation());
                applConfig.load();
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println ("Unable to process Config file. Defaults will be used.");
            }

            // read initialization parameters
            localeParam = getParameter("LOCALE");
            // The literal text "null" is treated the same as an absent parameter. The same rule
            // applies to every parameter read below.
            if (localeParam != null && !localeParam.equals("null")) {
                localeParam = localeParam.toLowerCase();
            }
            else {
                System.out.println("[PARAMETER] " + "Locale parameter is missing. Default settings will be applied.");
                localeParam = "cz";
            }
            System.out.println("localeParam = " + localeParam);

            // This must run before the setDialogStyle and setDialogTimeout calls. Until it runs,
            // setErrorMessage silently drops messages.
            pkiManager = createPKIManager(localeParam);

            String dialogStyle = getParameter("DLG_STYLE");
            if (dialogStyle != null && !dialogStyle.equals("null")) {
                dialogStyle = dialogStyle.toLowerCase();
            }
            else {
                System.out.println("[PARAMETER] " + "DialogStyle parameter is missing. Default settings will be applied.");
                dialogStyle = "corp";
            }
            System.out.println("dialogStyle = " + dialogStyle);
            pkiManager.setDialogStyle(dialogStyle);

            String dialogTimeout = getParameter("DLG_TIMEOUT");
            if (dialogTimeout != null && !dialogTimeout.equals("null")) {
                dialogTimeout = dialogTimeout.toLowerCase();
            }
            else {
                System.out.println("[PARAMETER] " + "DialogTimeout parameter is missing. Default settings will be applied.");
                dialogTimeout = "0";
            }
            System.out.println("dialogTimeout = " + dialogTimeout);
            // A non-numeric DLG_TIMEOUT makes Integer.valueOf throw NumberFormatException. The
            // outer catch then leaves the applet uninitialized, and no providers or libraries get
            // loaded.
            pkiManager.setDialogTimeout(Integer.valueOf(dialogTimeout));

            // instantiate verification infrastructure
            initDllVerificationInfrastructure();

            // initialize JCRYPTO Provider
            if (Security.getProvider("JCRYPTO") == null) {
                AppletUtils.initJCRYPTOProvider();
                System.out.println("JCRYPTO Security Provider added.");
            }

            // initialize the PKCS#11 provider
            try {
            	// Throwable is caught so that a native linkage error in the PKCS#11 provider does
            	// not end initialization.
            	LCPROVIDER_PKCS11.getInstance(bIsIE, false);
            }
            catch (Throwable e1) {
                e1.printStackTrace();
            }

            // try to load JNI DLLs
            boolean bLoadCapi;
            String loadCapi = getParameter("LOADCAPI");
            if (loadCapi != null && !loadCapi.equals("null")) {
                // Only "n" or "false", in any case, turn CAPI loading off. Any other value turns
                // it on, so "no" or "0" still loads the library.
                bLoadCapi = !(loadCapi.equalsIgnoreCase("n") || loadCapi.equalsIgnoreCase("false"));
            }
            else {
                System.out.println("[PARAMETER] " + "LOADCAPI parameter is missing. Default settings will be applied.");
                bLoadCapi = shallLoadCAPIByDefault();
            }
            System.out.println("LOADCAPI = " + bLoadCapi);

            DllLoader loader = null;
            try {
                loader = getDllLoader(getTempDirLocation());
            }
            catch (DllLoaderException e) {
                System.out.println("WARNING - Failed to initialize DllLoader. No dlls will be loaded.");
            }

            // load CAPI2_JNI.dll or not according the parameter LOADCAPI
            try {
                if (bLoadCapi) {
                    if (loader != null) {
                        int loadResult = loader.loadDll(CAPI2_JNI); // a failure is only reported, not fatal
                        if (loadResult == DllLoader.RESULT_LOAD_FAILED) {
                            System.out.println("WARNING - Failed to initialize the " + CAPI2_JNI + " library.");
                        }
                    }
                    // This runs even when the loader is null or the DLL load failed. The Throwable
                    // catch below keeps a failure here from aborting init.
                    CAPIHandler.getInstance(bIsIE, false);
                } else {
                    System.out.println("NOT loading CAPI2_JNI.dll, switched off in the configuration.");
                }
            }
            catch (Throwable e) {
                System.out.println("WARNING - Failed to initialize the CAPI2_JNI.dll library.");
                e.printStackTrace();
            }

            if (loader != null) {
                // This load sits outside any inner try. A Throwable thrown here reaches the outer
                // catch and marks the applet uninitialized, while a RESULT_LOAD_FAILED return is
                // only logged.
                int loadResult = loader.loadDll(LCPKCS11); // a failure is only reported, not fatal
                if (loadResult == DllLoader.RESULT_LOAD_FAILED) {
                    System.out.println("WARNING - Failed to initialize the " + LCPKCS11 + " library.");
                }
            }

            // Device testing defaults to on. The same "n"/"false" rule as LOADCAPI applies.
            boolean bTestDevInst = true;
            String testDevInst = getParameter("TESTDEVICE");
            if (testDevInst != null && !testDevInst.equals("null")) {
                bTestDevInst = !(testDevInst.equalsIgnoreCase("n") || testDevInst.equalsIgnoreCase("false"));
            }
            else {
                System.out.println("[PARAMETER] " + "TESTDEVICE parameter is missing. Default settings will be applied.");
            }
            System.out.println("TESTDEVICE = " + bTestDevInst);
            if (bTestDevInst) {
                // When testing is switched off, bIsDeviceInstalled stays false, so
                // isDeviceInstalled_0 cannot tell "not installed" from "not tested".
                bIsDeviceInstalled = testDeviceInstalled_Raw();
                System.out.println("bIsDeviceInstalled = " + bIsDeviceInstalled);
            }

            // set bAppletInitialized to "true" if the applet initialization has passed
            bAppletInitialized = true;
        } catch(IllegalCodeBaseException e) {
            e.printStackTrace();
            DEBUG_MSG("Exception while verifying codebase or docbase.");
            // This is the one init failure that propagates to the caller. All others are swallowed
            // by the Throwable catch below.
            throw new RuntimeException("Illegal CodeBase.", e);
        }
        catch (Throwable th) {
            th.printStackTrace();
            bAppletInitialized = false; // if the applet initialization failed, somehow, bAppletInitialized remains "false"
        }
    }

    /**
     * The allowed-codebase properties file is looked up on the class path. If it is absent, no
     * check is made. Each property is optional and checks only its own URL. Any failure is wrapped
     * in IllegalCodeBaseException, including an I/O error or a malformed regular expression, which
     * makes init_Raw throw.
     */
    protected void verifyCodebaseDocbase() throws IllegalCodeBaseException {
        try {
            DEBUG_MSG("verifying codebase");
            final String propertyFileName = "PKIApplet-allowed-codebase.properties";
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(propertyFileName);
            if (is == null) {
                DEBUG_MSG("no config - no verification / config expected in:" + propertyFileName);
                return;
            }
            Properties p = new Properties();
            p.load(is);
            is.close();
            final String propertyNameCodebase = "codebase.allowed";
            final String propertyNameDocbase = "docbase.allowed";
            final String patternCodebase = p.getProperty(propertyNameCodebase);
            final String patternDocbase = p.getProperty(propertyNameDocbase);
            if (patternCodebase != null) {
                // Pattern.matches must match the whole URL string. A pattern that describes only
                // the start of the codebase needs a trailing ".*" to pass.
                if ( ! Pattern.matches(patternCodebase, getCodeBase().toString()) ) {
                    throw new IllegalArgumentException("codebase not allowed:"+getCodeBase().toString());
                }
            } else {
                DEBUG_MSG("no property - no verification of codebase / property expected: " + propertyNameCodebase);
            }
            DEBUG_MSG("codebase approved");
            if (patternDocbase != null) {
                if ( ! Pattern.matches(patternDocbase, getDocumentBase().toString()) ) {
                    throw new IllegalArgumentException("docbase not allowed:"+getDocumentBase().toString());
                }
            } else {
                DEBUG_MSG("no property - no verification of documentbase/ property expected: " + propertyNameDocbase);
            }
            DEBUG_MSG("docbase approved");
        } catch (Exception e) {
            throw new IllegalCodeBaseException("exception while verifying codebase or docbase", e);
        }
    }

    @SuppressWarnings("serial")
    private class IllegalCodeBaseException extends Exception {
        private IllegalCodeBaseException() {
            super();
        }
        private IllegalCodeBaseException(String message) {
            super(message);
        }
        public IllegalCodeBaseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Creates the PKI manager the applet delegates to; an application applet may return its own.
     */
    protected PKIManager createPKIManager(String locale) {
        // This is called from init_Raw after the config files are loaded, with the locale already
        // lower-cased or defaulted to "cz".
        return new PKIManager(locale);
    }

    /**
     * Loads the CAPI2_JNI library through the CAPI handler.
     * exc. if an error occur while loading the DLL
     */
    protected void loadCAPIDLL() throws Exception  {
        String capi2_jniLoc = AppletUtils.getDLLLocation(CAPI2_JNI);
        System.out.println("capi2_jniLoc = " + capi2_jniLoc);
        CAPIHandler capiHandler = CAPIHandler.getInstance(bIsIE, false);

        capiHandler.loadJNILibrary(capi2_jniLoc, getTempDirLocation());
    }

    /**
     * Determines whether to load CAPI2_JNI.dll or not when the configuration is not defined.<br>
     * The default implementation returns <code>true</code>, so that <code>CAPI2_JNI.dll</code> is loaded.
     * @return whether to load CAPI2_JNI.dll or not
     */
    protected boolean shallLoadCAPIByDefault() {
        return true;
    }

    protected String getApplConfigLocation () {
    	return AppletUtils.getApplConfigLoc(applicationName, fileName);
    }

    protected String getPKIAppletConfigLocation() {
        return AppletUtils.getPKIAppletConfigLoc(applicationName);
    }

    protected String getTempDirLocation() {
        return AppletUtils.getApplTempDir(applicationName);
    }

    protected String getApplicationDataDir(boolean create) {
        return AppletUtils.getApplicationDataDir(create);
    }

    /**
     * Release resources before destroying applet
     */
    @Override
	public void destroy() {
        DEBUG_MSG("destroy() -> entered");
        // Logout runs before the superclass destroy, while pkiManager is still usable.
        logout();
        super.destroy();
    }

    @Override
	public String getAppletInfo()
    {
        return "IVSApplet " + getAppletVersion() + ". Copyright Example Vendor 2005.";
    }

    public void setLocale(String locale) {
        pkiManager.setLocale(locale);
    }

    /**
     * Returns the applet's internal version number
     * @return the applet's internal version number
     */
    public String getAppletVersion() {
        return "%ivs_app%:%version%|%kt_pro%:" + JCRYPTO.getVersion();
    }

    public boolean selfDiagnostics() {
        return selfDiagnostics_Raw();
    }

    protected boolean selfDiagnostics_Raw() {
        try {
            pkiManager.selfDiagnostics();
            return true;
        }
        catch (Throwable e) {
            e.printStackTrace();
            DEBUG_MSG("PKIApplet::selfDiagnostics_Raw() -> failed " + e.getMessage());
            return false;
        }
    }

    // if the application applet failed to be initialized, it will check at start and never try to call PKIApplet methods.
    public boolean isAppletInitialized() {
        return bAppletInitialized;
    }

    /**
     * Retrieves the root directory for PKCS#12
     * The root directory is obtaied from the PKIApplet.properties file, if not defined,
     * the method returns the directory where application data are stored.
     * @return the value of the "pkcs12.root" property found in the PKIApplet.properties file.<br/>
     *         Returns dot (".") if neither the property nor the application data directory is found.
     */
    protected String getConfiguredPKCS12Root_Raw() {
        // This falls back in order: the pkcs12.root property, then the application data directory
        // without creating it, then ".".
        String result = config.getConfigProperty("pkcs12.root", null);
        if(result == null) {
            result = getApplicationDataDir(false); // default is current application directory
            if(result == null) {
                result = ".";
            }
        }
        return PKIMgrUtils.toPathString(result);
    }

    /**
     * Retrieves the name of the PKCS#11 DLL according the value of the property "pkcs11.dll" in the PKIApplet.properties file.<br/>
     * When the property is not defined, it returns the default DLL "cspkcsi.dll".
     * @return the name of the PKCS#11 DLL according to the "pkcs11.dll" property.<br/>
     *         Returns "cspkcsi.dll" when not defined in the PKIApplet.properties file.
     */
    public String getConfiguredPKCS11DLL() {
        return PKIMgrUtils.toPathString(config.getConfigProperty("pkcs11.dll", "cspkcsi.dll"));
    }

    /**
     * Retrieves the value of the slot flag corresponding to the slot of the smartcard reader, according to the "pkcs11.slot"
     * property defined in the  PKIApplet.properties file.<br/>
     * When the property is not defined, "-1" will be returned.
     * @return value of the slot flag corresponding to the slot of the smartcard reader, according to the "pkcs11.slot"
     *         property defined in the  PKIApplet.properties file.<br/>
     *         If the "pkcs11.slot" is not found in the  PKIApplet.properties file, "-1" will be returned.
     */
    public String getConfiguredPKCS11Slot() {
        return config.getConfigProperty("pkcs11.slot", String.valueOf(-1));
    }

    /**
     * Returns index of the StructCertInfo corresponding to the SIGN certificate defined in the property "logincert.id"
     * inside of the StructCertInfoList. When the property is not found, it returns index of the first certificate
     * @param list StructCertInfoList to search the index of
     * @return index of the StructCertInfo corresponding to the SIGN certificate defined in the property "logincert.id"
     * inside of the StructCertInfoList, -1 if it is not in the list. When the property is not found, it returns index of the first certificate
     * @exception NullPointerException when the list is null
     */
    public int getConfiguredCertIndex(StructCertInfoList list) {
        // If logincert.id is not configured, this returns 0 even for an empty list, so the caller
        // must check the size. If the ID is configured but no certificate matches, it returns -1.
        // An entry whose ID cannot be computed is skipped. The first match stops the loop.
        if(list == null) {
            throw new NullPointerException("StructCertInfoList is null in getConfiguredCertIndex()");
        }
        int result = -1;

        boolean found = false;
        String confCertID = config.getConfigProperty("logincert.id");
        if(confCertID != null) {
            for(int i = 0; !found && i < list.size(); i++) {
                try {
                    String certID =
                        PKIMgrUtils.getUniqCertID(list.get(i).getBaseCertificate());
                    if(confCertID.equals(certID)) {
                        result = i;
                        found = true;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            result = 0;
        }

        return result;
    }

    public boolean isNull(String value)
    {
        // Only null and "" count as empty; a string of spaces does not.
        return (value == null || value.equals(""));
    }

    protected String getCryptoplusVersion_Raw() {
            System.out.println("getCryptoplusVersion_Raw() - started");
            // This returns null when the configured DLL cannot be located. The message's
            // placeholder is filled with the configured name, not a location.
            String p11DLL = AppletUtils.getDLLLocation(getConfiguredPKCS11DLL());
            if(p11DLL == null) {
                    System.out.println("WARNING - " + MessageFormat.format(
                            getStringFromResource("applet.error.dllnotfound"), new String[] {getConfiguredPKCS11DLL()}));
                    return null;
            }

            return pkiManager.getCryptoplusVersion(p11DLL);
    }

    protected String getCPHash_Raw() {
            System.out.println("getCPHash_Raw() - started");
            String p11DLL = AppletUtils.getDLLLocation(getConfiguredPKCS11DLL());
            if(p11DLL == null) {
                    System.out.println("WARNING - " + MessageFormat.format(
                            getStringFromResource("applet.error.dllnotfound"), new String[] {getConfiguredPKCS11DLL()}));
                    return null;
            }

            return pkiManager.getCPHash(p11DLL);
    }

    /**
     * Signs the specified login challenge with the signing key.<br/>
     * When the challenge is empty, the applet info is signed instead.
     * @param dataToSign the data string that acts as a login challenge
     * @param policy     the policy passed to the PKI manager
     * @return the signed challenge.<br/>
     *         In case of an error, this method returns <code>null</code>,
     *         call <code>getErrorMessage</code> to get the error message.</p>
     */
    public String signLoginChallenge_Raw(String dataToSign, String policy) {
        if(isNull(dataToSign)) {
            // An empty or null challenge is replaced by the Base64 of the applet info string.
            // getBytes() uses the platform default charset.
            dataToSign = new String(Base64Coder.encode(getAppletInfo().getBytes()));
        }

        return pkiManager.signLoginChallenge(dataToSign, policy);
    }

    /**
     * Signs the input data with the signing key.<br/>
     * Signing has to be already logged in.<p/>
     * @param dataToSign - data wich will be signed with a signing key of a smart card.
     * @return Base64 digital signature of the input data<p/>
     *         In case of an error, this method returns <code>null</code>,
     *         call <code>getErrorMessage</code> to get the error message</p>
     */
    protected String signData_Raw(String dataToSign) {
        return pkiManager.signDataBase64(dataToSign);
    }

    /**
     * Signs the input data in asynchronous mode.
     * @param dataToSign - data that will be signed.
     * @return true if the worker was started or is already running, false otherwise.
     */
    protected boolean signDataBase64Async_Raw(String dataToSign) {

    	try {
    		// One signatureWorker field serves plain, final and challenge signing. A new job
    		// starts only when no job is running. While one runs, this returns true without
    		// starting anything, the data passed in is ignored, and polling reports the job
    		// already running. isRunning is set before the thread starts, so a call made right
    		// after this one already sees the job as running.
    		if (signatureWorker == null || !signatureWorker.isRunning) {
    	        signatureWorker = new SignatureWorker(dataToSign);
    	        signatureWorker.isRunning = true;
    	    	new Thread(signatureWorker).start();
        		System.out.println("exiting signDataAsync_Raw");
    	        return true;
    		}
    		else {
        		System.out.println("Cannot start worker, it is already running. Returning true, but this should not normally happen..");
				return true;
    		}
		} catch (Exception e) {
	        System.out.println("SignatureWorker failed.");
			e.printStackTrace();
			setErrorMessage(e.getMessage());
			return false;
		}
    }

    protected boolean signFinalAsync_Raw(String dataToSign) {
    	try {
    		if (signatureWorker == null || !signatureWorker.isRunning) {
    	        signatureWorker = new SignatureFinalWorker(dataToSign);
    	        signatureWorker.isRunning = true;
    	    	new Thread(signatureWorker).start();
        		System.out.println("exiting signFinalAsync_Raw");
    	        return true;
    		}
    		else {
        		System.out.println("Cannot start worker, it is already running. Returning true, but this should not normally happen..");
				return true;
    		}
		} catch (Exception e) {
	        System.out.println("SignatureWorker failed.");
			e.printStackTrace();
			setErrorMessage(e.getMessage());
			return false;
		}
    }

    protected boolean signLoginChallengeAsync_Raw(String data, String policy) {
    	try {
    		if (signatureWorker == null || !signatureWorker.isRunning) {
    	        signatureWorker = new SignatureChallengeWorker(data, policy);
    	        signatureWorker.isRunning = true;
    	    	new Thread(signatureWorker).start();
        		System.out.println("exiting signLoginChallengeAsync_Raw");
    	        return true;
    		}
    		else {
        		System.out.println("Cannot start worker, it is already running. Returning true, but this should not normally happen..");
				return true;
    		}
		} catch (Exception e) {
	        System.out.println("SignatureChallengeWorker failed.");
			e.printStackTrace();
			setErrorMessage(e.getMessage());
			return false;
		}
    }

	public AsyncResult getAsyncSignResult() {
		AsyncResult result = new AsyncResult(false);
		// Call this only after one of the async sign starts has returned true, because the field
		// is null until then. A job counts as pending while it has no result of either kind and no
		// error; isRunning is not consulted. After a new start replaces the worker, its empty
		// fields read as pending, not as the previous job's result.
		if (signatureWorker.signResult == null && signatureWorker.signResults == null && ! signatureWorker.wasError) {
			System.out.println("not finished yet..");
			result = new AsyncResult(false);
		}
		else {
			System.out.println("finished, checking for error..");
			if (signatureWorker.wasError) {
				System.out.println("returning the ERROR flag.");
				// The cast picks the String overload of the constructor. A bare null would also
				// match the String[] overload and would not compile.
				result = new AsyncResult(true, true, (String)null);
			}
			else if (signatureWorker.signResult != null) {
				System.out.println(String.format("not error, returning the result '%s'", signatureWorker.signResult));
				result = new AsyncResult(true, false, signatureWorker.signResult);
			}
			else if (signatureWorker.signResults != null && signatureWorker.signResults.length > 0) {
				System.out.println(String.format("not error, returning the result size '%s'", signatureWorker.signResults.length));
				result = new AsyncResult(true, false, signatureWorker.signResults);
			}
			else {
				// Every worker here ends with either wasError set or a non-null, non-empty result.
				// This branch is reached only if a worker type breaks that rule.
				throw new IllegalStateException("signature result contains neither non-null result, nor non-null result array");
			}
		}
		return result;
	}

    /**
     * Signs the input data with the signing key.<br/>
     * Signing has to be already logged in.<p/>
     * @param dataToSign - data wich will be signed with a signing key of a smart card.
     * @return digital signature of the input data<p/>
     *         In case of an error, this method returns <code>null</code>,
     *         call <code>getErrorMessage</code> to get the error message</p>
     */
    protected byte[] signData_Raw(byte[] dataToSign) {
        try {
            // A CryptoDevException keeps its device error code, while any other exception sets
            // only the message. Both return null.
            return pkiManager.signData(dataToSign, null);
        }
        catch(CryptoDevException cdeex) {
            cdeex.printStackTrace();
            pkiManager.setError(getStringFromResource("applet.error.login"), cdeex.getErrorCode());
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            pkiManager.setErrorMesssage(getStringFromResource("applet.error.login"));
            return null;
        }
    }

    /**
     * Digests the input data and returns hash value digest.<p/>
     * @param dataToDigest data wich will be digested by a hash algorithm.
     * @return hash value of the digested data<p/>
     *
     *         In case of an error, this method returns <code>null</code>,
     *         call <code>getErrorMessage</code> to get the error message.</p>
     */
    public String digestDataBase64(String dataToDigest) {
        try {
            return pkiManager.digestDataBase64(dataToDigest);
        }
        catch (Exception e) {
            e.printStackTrace();
            pkiManager.setErrorMesssage(getStringFromResource("applet.error.digestdata"));
            return null;
        }
    }

    /**
     * Sets the callback implementation used by the PKI manager when signing.
     * @param callback the callback implementation
     */
    public void setSignCallback(ISignCallback callback) {
        pkiManager.setSignCallback(callback);
    }

    /**
     * Retrieves the list of P12 certificates found in the input directory.<br/>
     * The directory is stored in the "pkcs12.root" property.
     * @param  directory directory with *.p12 files
     * @param  applyFilter whether the found certificates are filtered
     * @return StructCertInfoList - List of StructCertInfo with information about the usable
     *         certficates except for certificate itself.<p>
     *         In case of an error, this method returns <code>null</code>,
     *         call <code>getErrorMessage</code> to get the error message.</p>
     * @see   StructCertInfo
     */

    protected StructCertInfoList getPKCS12Certificates_Raw(String directory, boolean applyFilter) {
        // The directory is stored before the listing is attempted, so it is kept even when the
        // listing fails. The listing itself receives the directory as passed, not the getPath
        // form.
        config.setConfigProperty("pkcs12.root", getPath(directory));
        return pkiManager.getPKCS12Certificates(directory, applyFilter);
    }

    /**
     * Obtains the certificates for the specified dll.<br/>
     * The resolved DLL location and the used slot are stored in the configuration.
     *
     * @param dllName      - name of the library.
     * @param sSlotNum     - slot of the token for which we are looking for the certificate,
     * @param applyFilter  whether the found certificates are filtered
     * @return StructCertInfoList - List of StructCertInfo with information about the
     *         certficates except for certificate itself.<p>
     *         In case of an error, this method returns <code>null</code>,
     *         call <code>getErrorMessage</code> to get the error message.</p>
     */
    protected StructCertInfoList getPKCS11Certificates_Raw(String dllName, String sSlotNum, boolean applyFilter) {
        // The DLL name is resolved to a location first. Both the resolved location and the slot
        // are stored whatever the listing returned. The slot stored is the manager's slot after
        // the listing.
        dllName = AppletUtils.getDLLLocation(dllName);
        StructCertInfoList pkcs11Certificates = pkiManager.getPKCS11Certificates(dllName, sSlotNum, applyFilter);
        config.setConfigProperty("pkcs11.dll", dllName); // For further use
        config.setConfigProperty("pkcs11.slot", String.valueOf(pkiManager.getSmartCardSlot()));
        return pkcs11Certificates;
    }

    /**
     * Lists the certificates registered in CAPI.
     * @param askMSPerm   passed to the PKI manager
     * @param applyFilter whether the found certificates are filtered
     * @return Information about the registered certificates
     */
    protected StructCertInfoList getCAPIRegisteredCertificates_Raw(boolean askMSPerm, boolean applyFilter) {
        return pkiManager.getCAPIRegisteredCertificates(askMSPerm, applyFilter);
    }

    /**
     * Returns the the value of the slot flag corresponding to the slot of the smartcard
     * reader.
     * @return the value of the slot flag corresponding to the slot of the smartcard reader
     */
    public int getSmartCardSlot() {
        return pkiManager.getSmartCardSlot();
    }

    /**
     * Obtains the signing private key for selected certificate.<br>
     * @param keyIdentifier returned by an object of StructCertInfo
     * @param password      - password or PIN
     * @return true if the key was loaded, false otherwise.<br/>
     */
    protected boolean loginSigning_Raw(String keyIdentifier, String password) {
        return pkiManager.loginSigning(keyIdentifier, password);
    }

    /**
     * Obtains the signing private key for PKCS#12 certificate.<br>
     * On success the certificate id is stored in the "logincert.id" property.
     * @param pkcs12Location store the key is loaded from.
     * @param password      - password for the opened file
     * @return bStatus - true the key was loaded, otherwise false
     */
    protected boolean loginSigningPKCS12_Raw(String pkcs12Location, String password) {
        try {
            boolean bRet = pkiManager.loginSigningPKCS12(pkcs12Location, password);
            if(bRet) {
                // The stored ID is what getConfiguredCertIndex matches against on a later listing.
                config.setConfigProperty("logincert.id", PKIMgrUtils.getUniqCertID(pkiManager.getSigningCryptoDevice().getCert()));
            }
            return bRet;
        }
        catch (Exception e) {
            e.printStackTrace();
            setErrorMessage(e.getMessage());
            return false;
        }
    }

    /**
     * Obtains the signing private key for SmartCard certificate.<br>
     * On success the DLL, slot and certificate id are stored in the configuration.
     * @param label         - label of the PKCS#11 token - to identify the approriate certificate
     * @param pkcs11DLLAbsPath      - path to the PKCS#11 DLL
     * @param pkcs11Slot    - the value of the slot flag corresponding to the slot of the smartcard reader
     * @param password      - PIN
     * @return bStatus - true the key was loaded, otherwise false
     */
    protected boolean loginSigningPKCS11_Raw(String label, String pkcs11DLLAbsPath, String pkcs11Slot, String password) {
        try {
            String realDLL = AppletUtils.getDLLLocation(pkcs11DLLAbsPath);
            boolean bRet = pkiManager.loginSigningPKCS11(label, realDLL, pkcs11Slot, password);

            if(bRet) {
                // The path as given is stored, not the resolved realDLL, so it is resolved again
                // through getDLLLocation on the next read.
                config.setConfigProperty("pkcs11.dll", pkcs11DLLAbsPath);
                config.setConfigProperty("pkcs11.slot", pkcs11Slot);
                config.setConfigProperty("logincert.id", PKIMgrUtils.getUniqCertID(pkiManager.getSigningCryptoDevice().getCert()));
            }

            return bRet;
        }
        catch (Exception e) {
            e.printStackTrace();
            setErrorMessage(e.getMessage());
            return false;
        }
    }

    /**
     * NOT ASYNCHRONOUS - Obtains the signing private key for SmartCard certificate.<br />
     * The first certificate is always chosen, if more certificates are on the card.<br/>
     * @param   pinOrPassword       - password for the opened file or PIN
     * @return  status - true the key was loaded, otherwise false
     */
    public boolean loginSigningPKCS11(String pinOrPassword) {
        // This picks the configured DLL, lists every certificate from slot -1 without filtering,
        // and logs in with the first certificate's key info. It also runs on the LoginWorker
        // thread for the async variant.
        try {
            String p11DLL = null;
            String szLabel = "";

            p11DLL = getConfiguredPKCS11DLL();
            if(p11DLL == null) {
                setErrorMessage(getStringFromResource("applet.error.dllnotfound"));
                return false;
            }
            System.out.println("p11DLL = " + p11DLL);

            StructCertInfoList certInfos = getPKCS11Certificates(
                p11DLL, String.valueOf(-1), false);
            // A null list keeps the manager's own error message when there is one. The generic
            // empty-list text is used only when the manager set none.
            if(certInfos == null) {
            	String errorMessage = getErrorMessage();
            	if (errorMessage != null) {
            		setErrorMessage(errorMessage);
                	return false;
            	}
                setErrorMessage(getStringFromResource("applet.list.cert.empty"));
                return false;
            }

            // DEBUG STARTS HERE
            for(int i = 0; i < certInfos.size(); i++) {
                StructCertInfo info = certInfos.get(i);
                System.out.println("info located at index " + i + " is \n ================================"+ info);
            }
            if(certInfos.size() > 1) {
                System.out.println("Number of certificates on the card is > 1, using the first one: "
                                    + certInfos.get(0).getCommonName()
                                    + "|" + certInfos.get(0).getSerialNumber()
                                    + "|" + certInfos.get(0).getPKInfo());
            }
            // DEBUG ENDS HERE
            // the first certificate is always chosen
            if(certInfos.size() == 0) {
                setErrorMessage(getStringFromResource("applet.list.cert.empty"));
                return false;
            }
            else {
                szLabel = certInfos.get(0).getPKInfo();
            }
            // The slot is read after the listing, so it is the slot the manager settled on during
            // getPKCS11Certificates, not the -1 passed in.
            return loginSigningPKCS11(szLabel, p11DLL, String.valueOf(getSmartCardSlot()), pinOrPassword);
        }
        catch (Exception e) {
            e.printStackTrace();
            setErrorMessage(e.getMessage());
            return false;
        }
    }

    /**
     * Asynchronously obtains the signing private key for SmartCard certificate.<br />
     * The first certificate is always chosen, if more certificates are on the card.<br/>
     * @param   pin       - PIN
     * @return  status - true the worker started or is already running, otherwise false
     */
    public boolean loginSigningPKCS11Async(String pin) {
		try {
			// While a login is running, a further call returns true without starting anything, and
			// the new PIN is ignored.
			if (loginWorker == null || !loginWorker.isRunning) {
				loginWorker = new LoginWorker(pin);
				loginWorker.isRunning = true;
				new Thread(loginWorker).start();
				System.out.println("exiting loginSigningPKCS11Async");
				return true;
			} else {
				System.out
						.println("Cannot start worker, it is already running. Returning true, but this should not normally happen..");
				return true;
			}
		} catch (Exception e) {
			System.out.println("LoginWorker failed.");
			e.printStackTrace();
			setErrorMessage(e.getMessage());
			return false;
		}
    }

	/**
	 * Polls the PKIAppletRaw status for a result (true or false) from an<br/>
	 * asynchronous operation started by loginSigningPKCS11Async.
	 *
	 * @return The result of the method call, if finished. Otherwise the call
	 * can be retried.
	 */
	public AsyncResult getAsyncLoginResult() {
		AsyncResult result = new AsyncResult(false);
		// Completion is judged by isRunning alone. The flag is set true before the thread starts,
		// so a poll right after loginSigningPKCS11Async returns not finished instead of a stale
		// result. Call this only after a start has returned true, because loginWorker is null
		// until then.
		if (loginWorker.isRunning == false || loginWorker.wasError == true) {
			System.out.println("finished, checking for error..");
			if (loginWorker.wasError) {
				System.out.println("returning the ERROR flag.");
				result = new AsyncResult(true, true);
			}
			else {
				result = new AsyncResult(true, false);
			}
		}
		else {
			System.out.println("not finished yet..");
			result = new AsyncResult(false);
		}
		return result;
	}

	/** CAPI logins start here **/

    /**
     * Obtains the signing private key for CAPI certificate.<br>
     * On success the certificate id is stored in the "logincert.id" property.
     * @param label      - identifier of the certificate key pair.
     * @param password   - PIN or password
     * @return bStatus - true the key was loaded, otherwise false
     */
    protected boolean loginSigningCAPI_Raw(String label, String password) {
        try {
            boolean bRet = pkiManager.loginSigningCAPI(label, password);
            if(bRet) {
                config.setConfigProperty("logincert.id", PKIMgrUtils.getUniqCertID(pkiManager.getSigningCryptoDevice().getCert()));
            }
            return bRet;
        }
        catch (Exception e) {
            e.printStackTrace();
            setErrorMessage(e.getMessage());
            return false;
        }
    }

    /**
     * Obtains the ciphering private key for selected certificate.<br/>
     * @param keyIdentifier returned by an object of StructCertInfo
     * @param password      - password or PIN
     * @return true if the key was loaded, false otherwise.<br/>
     */
    protected boolean loginCipher_Raw(String keyIdentifier, String password) {
        return pkiManager.loginCipher(keyIdentifier, password);
    }

    /**
     * Obtains the ciphering private key for PKCS#12 certificate.<br>
     * @param pkcs12Location store the key will be loaded from.
     * @param password      - password for the opened file
     * @return bStatus - true the key was loaded, otherwise false
     */
    protected boolean loginCipherPKCS12_Raw(String pkcs12Location, String password) {
        return pkiManager.loginCipherPKCS12(pkcs12Location, password);
    }

    /**
     * Obtains the ciphering private key for SmartCard certificate.<br>
     * @param label         - label of the PKCS#11 token - to identify the approriate certificate
     * @param pkcs11DLLAbsPath      - path to the PKCS#11 DLL
     * @param pkcs11Slot    - the value of the slot flag corresponding to the slot of the smartcard reader
     * @param password      - PIN
     * @return bStatus - true the key was loaded, otherwise false
     */
    protected boolean loginCipherPKCS11_Raw(String label, String pkcs11DLLAbsPath, String pkcs11Slot, String password) {
        return pkiManager.loginCipherPKCS11(label, pkcs11DLLAbsPath, pkcs11Slot, password);
    }

    /**
     * Fast check if there is a signing crypto device.
     * @return true if there is a signing crypto device, else false.
     */
    public boolean isLoggedInSigning() {
    	final boolean loggedInSigning = pkiManager.isLoggedInSigning();
    	logger.logApp(1, String.format("isLoggedInSigning() returns: %s", loggedInSigning ? "true" : "false"), null);
        return loggedInSigning;
    }

    /**
     * Fast check if there is a ciphering crypto device.
     * @return true if there is a ciphering crypto device, else false.
     */
    public boolean isLoggedInCipher() {
        return pkiManager.isLoggedInCipher();
    }

    /**
     * Logs out the account of applet/manager and
     * automatically saves the configuration
     * @return true if the logout was successful, false otherwise
     */
    protected boolean logout_Raw() {
        try {
            // Both configuration files are saved even when the manager's logout returns false. An
            // exception while saving turns the result into false.
            boolean bRet =  pkiManager.logout();
            config.save();                                  // automatically save properties configuration
            applConfig.save();
            return bRet;
        }
        catch (Exception e) {
            e.printStackTrace();
            setErrorMessage(e.getMessage());
            return false;
        }
    }

    /**
     * Logs out the signing device.
     * @return true if the logout was successful, false otherwise
     */
    protected boolean logoutSigning_Raw() {
        return pkiManager.logoutSigning();
    }

    /**
     * Logs out the ciphering device.
     * @return true if the logout was successful, false otherwise
     */
    protected boolean logoutCipher_Raw() {
        return pkiManager.logoutCipher();
    }

    /**
     * Obtains the PIK information if the card is blocked for input PIK.<br/>
     * Use {@link com.mimedex.apps.ivs.client.applet.IPKIApplet}'s <code>getCardBlockedInfo(String dllPath, int slot)</code> method instead.<br/>
     * @deprecated override in extending classes.
     */
    abstract public String getCardBlockedInfo_0();

    /**
     * Obtains the PIK information if the card is blocked for input PIK, using the configured PKCS#11 DLL.
     */
    protected String getCardBlockedInfo_0_Raw() {
        try {
            String p11DLL = AppletUtils.getDLLLocation(getConfiguredPKCS11DLL());
            if(p11DLL == null) {
                setErrorMessage(getStringFromResource("applet.error.dllnotfound"));
                return null;
            }
            return pkiManager.getCardBlockedInfo(p11DLL, getSmartCardSlot());
        }
        catch (Exception e) {
            e.printStackTrace();
            setErrorMessage(e.getMessage());
            // A failure here logs out the whole manager, not only the signing device.
            pkiManager.logout();
            return null;
        }
    }

    /**
     * Obtains the PIK information if the card is blocked for input PIK.
     * @param dllName - PKCS11 library to use for finding the smartcard
     * @param slot  - slot flag corresponding to the slot of the smartcard reader
     * @return PIK information from the PKI manager
     */
    public String getCardBlockedInfo(String dllName, int slot) throws Exception {
        return pkiManager.getCardBlockedInfo(dllName, slot);
    }

    public boolean needLocateSigningDevice() {
        return pkiManager.needLocateSigningDevice();
    }
    public StructCertInfo locateSigningDevice()  {
        return pkiManager.locateSigningDevice();
    }
    public boolean needLocateCipherDevice() {
        return pkiManager.needLocateCipherDevice();
    }
    /**
     * Locates the crypto device with the ciphering keys.
     *
     * @param recipientInfos is used to select the decrypting cipher key
     */
    protected StructCertInfo locateCipherDevice_Raw(IssuerAndSerialNumber[] recipientInfos) {
        return pkiManager.locateCipherDevice(recipientInfos);
    }

    public String getStringFromResource(String key) {
        return pkiManager.getStringFromResource(key);
    }
    /**
     * Resolves the path through the PKI manager.
     * @param fileOrDirPath Path of a file
     * @return the resolved path, <code>null</code> if the path is empty
     */
    protected String getPath_Raw(String fileOrDirPath) {
        // An empty or null path sets an error and returns null without calling the manager.
        if(isNull(fileOrDirPath)) {
            setErrorMessage(pkiManager.getStringFromResource("applet.error.path.empty"));
            return null;
        }
        return pkiManager.getPath(fileOrDirPath);
    }

    public String formatCertInfo(StructCertInfo certInfo, int maxLen) {
        return pkiManager.formatCertInfo(certInfo, maxLen);
    }

	public String getErrorMessage() {
		return pkiManager.getErrorMessage();
	}

	public int getErrorCode() {
		return pkiManager.getErrorCode();
	}

	public void setErrorMessage(String errorMessage) {
		// pkiManager is null until init_Raw reaches createPKIManager. Error messages set before
		// that, or after an early init failure, are dropped.
		if (pkiManager != null) {
			pkiManager.setErrorMesssage(errorMessage);
		}
	}

	public String signDetachedBase64(String inFile) {
		return pkiManager.signDetachedBase64(inFile);
	}

    /**
     * NOT SUPPORTED IN THE APPLET ! Always throws an exception.
     */
	public boolean isDeviceInstalled(String dllName) {
        // This always throws. Callers use isDeviceInstalled_0, which reports the result recorded
        // during init_Raw.
        throw new IllegalArgumentException("Not supported in the applet. Use isDeviceInstalled_0() instead.");
    }

	/**
     * Returns whether the device was found installed during the applet initialization.
     * @return true - the device is installed, false - it is not installed or was not tested
     */
    public boolean isDeviceInstalled_0() {
        return bIsDeviceInstalled;
    }

    /**
     * Not supported here, always throws an exception; to be implemented in the application applet class.
     */
    public boolean testDeviceInstalled() {
        // This always throws unless an application applet overrides it.
        throw new IllegalArgumentException("Not supported in the PKIAppletRaw. It has to be implemented in the application applet class, if necessary.");
    }

    protected boolean testDeviceInstalled_Raw() {
        System.out.println("testDeviceInstalled_Raw() - started");
        // If the configured DLL cannot be located, this reports false without asking the manager.
        String p11DLL = AppletUtils.getDLLLocation(getConfiguredPKCS11DLL());
        if(p11DLL == null) {
            System.out.println("WARNING - " + MessageFormat.format(
                    getStringFromResource("applet.error.dllnotfound"), new String[] {getConfiguredPKCS11DLL()}));
            return false;
        }

        return pkiManager.isDeviceInstalled(p11DLL);
    }

    /**
     * Not supported here, always throws an exception; to be implemented in the application applet class.
     */
    public boolean testFileExists(String filename) {
        // This always throws unless an application applet overrides it.
        throw new IllegalArgumentException("Not supported in the PKIAppletRaw. It has to be implemented in the application applet class, if necessary.");
    }

    /**
     * @return <code>true</code> if there is a PIN pad present, <code>false</code> otherwise.<br/>
     *         For details, call <code>getErrorMessage</code> and <code>getErrorCode()</code>.
     */
    protected boolean hasPinpad_Raw() {
        DEBUG_MSG("hasPinpad_Raw() - started");
        return pkiManager.hasPinpad();
    }

    /**
     * Not supported in the applet, always throws an exception.
     * @param dllPath path of the PKCS#11 DLL, not used
     */
    public boolean isSomeCardPresent(String dllPath) {
        // This always throws. The check is made only through isSomeCardPresent_Raw with the
        // configured DLL.
        throw new IllegalArgumentException("Not supported in the applet. Use isSomeCardPresent() instead.");
    }

    /**
     * Checks for a card using the configured PKCS#11 DLL.
     * @return the result of the PKI manager's check.<br/>
     *         For details, call <code>getErrorMessage</code> and <code>getErrorCode()</code>.
     */
    protected boolean isSomeCardPresent_Raw() {
        DEBUG_MSG("isSomeCardPresent_Raw() - started");
        return pkiManager.isSomeCardPresent(AppletUtils.getDLLLocation(getConfiguredPKCS11DLL()));
    }

    /**
     * Tests whether the file can be located as a DLL.
     * @param filename the filename to test
     * @return <code>true</code> if the file is found, <code>false</code> otherwise.
     */
    public boolean testFileExists_Raw(String filename) {
        DEBUG_MSG("testFileExists_Raw() - started");
        String location = AppletUtils.getDLLLocation(filename);
        if (location != null) {
            DEBUG_MSG("file located in - " + location);
            return true;
        } else {
            DEBUG_MSG("file not located - " + filename);
            return false;
        }
    }

    // DIFFERENT MODES OF SIGNATURE
    /**
     * Sets signaturegenerating mode
     * @param mode signaturegenerating mode
     * @return <code>true</code> if mode was set successfully, <code>false</code> otherwise
     */
    public boolean setSignatureMode(String mode) {
        return pkiManager.setSignatureMode(mode);
    }

    /**
     * Clears the signing transaction cache
     */
    public void clearSignTransCache() {
        pkiManager.clearSignTransCache();
    }

    /**
     * Opens file dialog which enables user to choose save to file.<br/>
     * @param filter a list of file extensions to be shown in the file dialog, separated by '|'. E.g: txt|dat
     * @param dialogTitle the title of the file dialog
     * @param initialDir initial directory
     * @param isIE whether the web browser is Microsoft Internet Explorer
     * @return <code>null</code> whether the dialog could not be shown, empty <code>String</code> ("") if no file was selected or full path of selected file.
     */
    protected String saveFile_Raw(String filter, String dialogTitle, String initialDir, boolean isIE) {
        return showDialog_Raw(filter, dialogTitle, initialDir, isIE, PKIFileChooser.SAVE_DIALOG);
    }

    /**
     * Opens file dialog which enables user to choose directory.
     * @param dialogTitle the title of the file dialog
     * @param initialDir initial directory
     * @param isIE whether the web browser is Microsoft Internet Explorer
     * @return directory of user selected file
     */
    protected String browseDir_Raw(String dialogTitle, String initialDir, boolean isIE) {
        return showDialog_Raw("", dialogTitle, initialDir, isIE, PKIFileChooser.OPEN_DIALOG, true);
    }

    /**
     * Opens file dialog which enables user to choose one file.
     * @param filter a list of file extensions to be shown in the file dialog, separated by '|'.
     * @param dialogTitle the title of the file dialog
     * @param initialDir initial directory
     * @param isIE whether the web browser is Microsoft Internet Explorer
     *
     * @return <code>null</code> whether the dialog could not be shown, empty <code>String</code> ("") if no file was selected or full path of selected file.
     */
    protected String browseFile_Raw(String filter, String dialogTitle, String initialDir, boolean isIE) {
        return showDialog_Raw(filter, dialogTitle, initialDir, isIE, PKIFileChooser.OPEN_DIALOG);
    }

    /**
     * Starts opening file dialog, which enables user to choose only one file.
     * This method returns immediately, after the user has chosen a file<br/>
     * to open, call getBrowseFileAsyncRes().
     *
     * @param filter a list of file extensions to be shown in the file dialog, separated by '|'.
     * @param dialogTitle the title of the file dialog
     * @param initialDir initial directory
     * @param isIE whether the web browser is Microsoft Internet Explorer
     *
     * @return <code>true</code>, when the action started or is already running,
     * <code>false</code> if it failed to start.
     */
    protected boolean browseFileAsync_Raw(String filter, String dialogTitle, String initialDir, boolean isIE) {

    	try {
    		// This follows the same single-worker rule as the async sign starts. While a dialog is
    		// open, a second call returns true, and its arguments are ignored.
    		if (browseFileWorker == null || !browseFileWorker.isRunning) {
    	        browseFileWorker = new BrowseFileWorker(filter, dialogTitle, initialDir, isIE);
    	        browseFileWorker.isRunning = true;
    	    	new Thread(browseFileWorker).start();
        		System.out.println("exiting browseFileAsync_Raw");
    	        return true;
    		}
    		else {
        		System.out.println("Cannot start worker, it is already running. Returning true, but this should not normally happen..");
				return true;
    		}
		} catch (Exception e) {
	        System.out.println("browseFileAsync_Raw failed.");
			e.printStackTrace();
			setErrorMessage(e.getMessage());
			return false;
		}
    }

    /**
	 * Polls the PKIAppletRaw status for a resulting filename from an<br/>
	 * asynchronous operation started by browseFileAsync_Raw.
	 *
	 * @return The result of the method call, if finished. Otherwise the call can
	 * be retried.
	 */
	public AsyncResult getBrowseFileAsyncRes() {
		AsyncResult result = new AsyncResult(false);
		// A non-null fileName means the job finished, and that includes "" from a cancel. Call
		// this only after browseFileAsync_Raw has returned true, because browseFileWorker is null
		// until then.
		if (browseFileWorker.fileName == null && ! browseFileWorker.wasError) {
			System.out.println("not finished yet..");
			result = new AsyncResult(false);
		}
		else {
			System.out.println("finished, checking for error..");
			if (browseFileWorker.wasError) {
				System.out.println("returning the ERROR flag.");
				result = new AsyncResult(true, true, (String)null);
			}
			else{
				System.out.println(String.format("not error, returning the filename '%s'", browseFileWorker.fileName));
				result = new AsyncResult(true, false, browseFileWorker.fileName);
			}
		}
		return result;
	}
    protected String showDialog_Raw(String filter, String dialogTitle, String initialDir, boolean isIE, int dialogType) {
    	return showDialog_Raw(filter, dialogTitle, initialDir, isIE, dialogType, false);
    }
    /**
     * This returns null on any error, "" when the user cancels or approves with nothing selected,
     * and otherwise the absolute path. BrowseFileWorker treats only null as an error, so a cancel
     * finishes the job with "".
     */
    protected String showDialog_Raw(String filter, String dialogTitle, String initialDir, boolean isIE, int dialogType, boolean dirOnly) {

        DEBUG_MSG("browseFile_Raw(" + filter + ", " + dialogTitle + ", " + initialDir + ") entered.");

        String browsedFile = "";
        try
        {
            // This sets the look and feel for the whole JVM, not only this chooser, on every call.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // The browser flag is passed as fixedSize, so under IE the dialog is not resizable.
            PKIFileChooser fc = new PKIFileChooser(initialDir, isIE);
            fc.setDialogTitle(dialogTitle);
            if(!"".equals(filter)) {
                DEBUG_MSG("File Filter " + filter + ".");
                setFileExtensions(fc, filter);
            }
            if(dirOnly) {
            	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            }

            fc.setDialogType(dialogType);
            //Show open dialog; this method does not return until the dialog is closed
            int returnVal = fc.showDialog(fc.getParent(), null);
            // Any return other than approve leaves browsedFile as "".
            switch(returnVal) {
                case JFileChooser.APPROVE_OPTION:
                    browsedFile = fc.getSelectedFile() != null ? fc.getSelectedFile().getAbsolutePath() : "";
            }
            DEBUG_MSG("browseFile -> returning " + browsedFile + ".");
            return browsedFile;
        }
        catch(Throwable e) {
            e.printStackTrace();
            setErrorMessage(e.getMessage());
            return null;
        }
    }

    // PRIVATE
    /**
     * @param filetype file extensions without the "*." prefix, separated by the | character.
     */
    private void setFileExtensions(JFileChooser fc, String filetype) {

        final String FILE_TYPE_PREFIX = "*.";
        // For example, "txt|dat" becomes the filters "*.txt" and "*.dat". Each setFileFilter call
        // makes that filter current, so the last extension listed is the one selected when the
        // dialog opens.
        String[] fext = filetype.split("\\|");
        for(int i = 0; i < fext.length; i++) {
            fc.setFileFilter(new ExtensionFileFilter(FILE_TYPE_PREFIX + fext[i], fext[i]));
        }
    }

    /**
     * Accepts directories and files with one of the given extensions (case insensitive).
     */
    private class ExtensionFileFilter extends FileFilter {
        String description;
        String[] extensions;

        public ExtensionFileFilter(String description, String extension) {
            this(description, new String[] {extension});
        }

        public ExtensionFileFilter(String description, String[] extensions) {
            if (description == null) {
                // With no description, the first extension is used, so extensions must not be
                // empty.
                this.description = extensions[0];
            } else {
                this.description = description;
            }
            // The array is copied so that lower-casing does not alter the caller's array.
            this.extensions = extensions.clone();
            toLower(this.extensions);
        }

        private void toLower(String[] array) {
            for (int i = 0, n = array.length; i < n; i++) {
                array[i] = array[i].toLowerCase();
            }
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public boolean accept(File file) {
            // Directories are always accepted so that the user can navigate through them whatever
            // the filter.
            if (file.isDirectory()) {
                return true;
            }
            String path = file.getAbsolutePath().toLowerCase();
            for (int i = 0, n = extensions.length; i < n; i++) {
                String extension = extensions[i];
                // A dot must come right before the extension. With "txt", "a.txt" and "A.TXT" are
                // accepted but "atxt" is not. Both sides are lower-cased, so the match ignores
                // case.
                if (path.endsWith(extension) && path.charAt(path.length() - extension.length() - 1) == '.') {
                    return true;
                }
            }
            return false;
        }
    }

    protected final void DEBUG_MSG(String msg) {
        System.out.println("[DEBUG]   " + msg);
    }

    protected String getCryptoDevErrorMessage(CryptoDevice device, CryptoDevException cdex) {
        return PKIManager.getCryptoDevErrorMessage(device, cdex, null);
    }

    protected boolean isSignAndCipherPair(X509Certificate signCert, X509Certificate cipherCert) throws Exception {

        return pkiManager.isSignAndCipherPair(signCert, cipherCert);

    }

// PROTECTED

    // ASYNCHRONOUS OPERATION SUPPORT
    private BrowseFileWorker browseFileWorker;
    private SignatureWorker signatureWorker;
    private LoginWorker loginWorker;


    /**
     * Empty implementation, to be overriden by specific implementations of verification infrastructure.
     */
    protected void initDllVerificationInfrastructure() {
    }

    protected DllLoader getDllLoader(String tempDirLocation) throws DllLoaderException {
        return new DefaultDllLoader(tempDirLocation);
    }


    class PKIFileChooser extends JFileChooser {

        boolean fixedSize = false;

        public PKIFileChooser(String currentDirectoryPath, boolean fixedSize) {
            super(currentDirectoryPath);
            this.fixedSize = fixedSize;
        }

        protected JDialog createDialog(Component parent) throws HeadlessException {
            JDialog dialog = super.createDialog(parent);
            // The chooser has no parent window, so the dialog is placed at fixed screen
            // coordinates.
            dialog.setLocation(300, 300);
            if(fixedSize) {
                dialog.setResizable(false);
            }

            return dialog;
        }

    }

    /**
	 * A simple worker class to use Java concurrency.
	 * The fileName will be filled whan the user selects one.
	 */
	private class BrowseFileWorker implements Runnable {
		// to be initialized on creation, read only values
		String filter;
	    String dialogTitle;
	    String initialDir;
	    boolean isIE;

	    // to be modified
		String fileName = null;
		boolean wasError = false;
		/**
		 * This flag is volatile because the start methods and pollers read it on other threads
		 * than the worker that clears it.
		 */
		volatile boolean isRunning = false;

		private BrowseFileWorker(final String filter, final String dialogTitle,
				final String initialDir, final boolean IE) {
			this.filter = filter;
			this.dialogTitle = dialogTitle;
			this.initialDir = initialDir;
			this.isIE = IE;
		}

		@Override
		public void run() {
	        System.out.println("BrowseFileWorker started");
	        // This always opens a file dialog for files, never a save dialog and never a
	        // directory-only one.
	        final String file = showDialog_Raw(filter, dialogTitle, initialDir, isIE, PKIFileChooser.OPEN_DIALOG);
	        System.out.println("file = " + file);
	        if (file == null) {
	        	wasError = true;
	        }
	        else {
	        	fileName = file;
	        	wasError = false;
	        }
	        // fileName and wasError are written before isRunning is cleared, so the volatile write
	        // publishes them to the polling thread.
	        isRunning = false;
	    }

	}

    // ASYNCHRONOUS SIGNING
    private class SignatureWorker implements Runnable  {
    	protected String dataToSign;
    	protected String signResult = null;
    	protected String[] signResults = null;
    	protected String policy;
    	protected boolean wasError = false;
    	/**
    	 * This flag is volatile because it is cleared on the worker thread and read by the start
    	 * methods on the caller's thread.
    	 */
    	protected volatile boolean isRunning = false;

    	protected SignatureWorker(final String dataToSign) {
			this.dataToSign = dataToSign;
		}
    	protected SignatureWorker(final String dataToSign, final String policy) {
			this(dataToSign);
			this.policy = policy;
		}
		@Override
		public void run() {
	        System.out.println("SignatureWorker started");
	        final String result = pkiManager.signDataBase64(dataToSign);
	        System.out.println("Signature obtained - " + result);
	        handleResult(result);
	    }

		protected void handleResult(final String result) {
	        if (result == null) {
	        	wasError = true;
	        }
	        else { // success
	        	signResult = result;
	        	wasError = false;
	        }
	        // wasError and signResult are written before the volatile isRunning is cleared. A
	        // thread that reads isRunning as false therefore also sees the final values of the
	        // other two fields.
	        isRunning = false;
		}
   	} // SignatureWorker

    private class SignatureChallengeWorker extends SignatureWorker  {

    	protected SignatureChallengeWorker(final String dataToSign, final String policy) {
			super(dataToSign, policy);
		}
		@Override
		public void run() {
	        System.out.println("SignatureChallengeWorker started");
	        // This calls the manager directly, so the empty-challenge substitution in
	        // signLoginChallenge_Raw does not apply to the async path.
	        final String result = pkiManager.signLoginChallenge(dataToSign, policy);
            System.out.println("Signature challenge obtained - " + result);
	        handleResult(result);
	    }


   	} // SignatureChallengeWorker
    private class SignatureFinalWorker extends SignatureWorker  {

    	protected SignatureFinalWorker(final String dataToSign) {
			super(dataToSign);
		}
		@Override
		public void run() {
	        System.out.println("SignatureFinalWorker started");
	        final String[] result = pkiManager.signFinal(dataToSign);
            System.out.println("SignatureFinal obtained.");
            // The String[] overload of handleResult is chosen here by the static type of result.
            handleResult(result);
	    }
		protected void handleResult(final String[] result) {
	        // An empty array counts as an error. This keeps the rule in getAsyncSignResult that a
	        // finished job has a non-empty signResults.
	        if (result == null || result.length == 0) {
	        	wasError = true;
	        }
	        else { // success
	        	signResults = result;
	        	wasError = false;
	        }
	        isRunning = false;
		}

   	} // SignatureFinalWorker
    private class LoginWorker implements Runnable  {
    	protected String pin;
    	protected boolean wasError = false;
    	/**
    	 * This flag is volatile because it is cleared on the worker thread and read by
    	 * getAsyncLoginResult on the caller's thread.
    	 */
    	protected volatile boolean isRunning = false;

    	protected LoginWorker(final String pin) {
			this.pin = pin;
		}
		@Override
		public void run() {
	        System.out.println("LoginWorker started");
	        // This calls the synchronous login, which reports its failures through
	        // setErrorMessage. A poller that sees the error flag can read the details from
	        // getErrorMessage.
	        final boolean result = loginSigningPKCS11(pin);
            System.out.println("Login obtained - " + result);
	        handleResult(result);
	    }

		protected void handleResult(final boolean result) {
	        if (result == false) {
	        	wasError = true;
	        }
	        else { // success
	        	wasError = false;
	        }
	        // wasError is set before the volatile isRunning is cleared. getAsyncLoginResult reads
	        // isRunning first, so once it sees false it also sees the matching error flag.
	        isRunning = false;
		}
   	} // LoginWorker

}
