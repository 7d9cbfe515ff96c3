package com.mimedex.apps.ivs.client.manager;

import com.mimedex.apps.ivs.client.nativ.CIMNativeLibraryWrapper;
import com.mimedex.common.json.JSONArray;
import com.mimedex.common.json.JSONException;
import com.mimedex.security.util.StationIdentUtils;

import java.util.Properties;

public class CIMManager implements ICIMManager 
{
		
	
	
	private static String LIBRARY_NAME = "CIMNativeLib";
	private static String debugMSG = "N";
	private static final String YES = "Y";
	private static String libraryURL = null;
	
	
	

	private long expiryPeriodMillis = 2592000000L; //30 days
	private static final int SUCC_TEST = 1;
	private static final int UNSUCC_TEST = 0;
	public static final String CONF_LIB_URL = "library.url";
	protected final static String CONF_DEBUG_MSG = "debug.msg";
	protected final static String CONF_EXP_PERIOD = "jniTest.expiry.days";
	protected static final boolean DEBUG_ON = true;
	
	protected CIMNativeLibraryWrapper cimLibWrp = null;

	// internal attributes		
	protected String statusFileName = null;
	protected String sharedKey = null;
	
	boolean cimLibLoaded = false;
	
	/**
	 * Constructor for the class. 
	 * @param libWrp the native library wrapper
	 * @param fileName the fileName used for secured access to the native library.
	 * @param shKey the shared key used for preparing the crypto key.
	 * @param props the configuration properties.
	 * @param libLoaded true, if the native library has been loaded, false
	 * otherwise. 
	 */
	public CIMManager (CIMNativeLibraryWrapper libWrp, String fileName, String shKey,
			Properties props, boolean libLoaded) 
	{		
		if (libWrp == null) {
			throw new NullPointerException(
					"CIMNativeLibraryWrapper is null in CIMManager constructor");
		}
		if (fileName == null) {
			throw new NullPointerException(
					"DLL filename is null in CIMManager constructor");
		}
		if (shKey == null) {
			throw new NullPointerException(
					"Shared key is null in CIMManager constructor");
		}
		
		if (props == null) {
			throw new NullPointerException(
					"properties can't be in CIMManager constructor");
		}
		
		setCIMProperties(props);
		
		this.cimLibWrp = libWrp;
		this.statusFileName = fileName;				
		this.sharedKey = shKey;
		this.cimLibLoaded = libLoaded;
		
	}
	
	/**
	 * Returns filename used for secured access to the library. 
	 * @return String filename.
	 */
	protected String getJNITestFileName ()
	{		
		return "jnitest.ini";
	}
	
	/**
	 * Returns values indicating the protected mode (PM) and security
	 * zone (SZ) configuration of the browser. For more details,
	 * refer to functional specification of the native module.
	 */
	public Integer getProtectedModeAndZoneStatus () 
	{		
		int status = -1;
		
		// assure that dll may be loaded.
		if (this.cimLibWrp.mayRunNativeOperation (this.statusFileName,
				this.expiryPeriodMillis,"protectedModeTst")) 
		{
			try 
			{
				status = this.cimLibWrp.getPMAndZoneStatus ();	// get status		
			} 
			catch (Throwable e) 
			{
				e.printStackTrace();
				DEBUG_MSG ("getPMAndZoneStatus could not be executed");
				status = -1;
			} 			
			boolean bRemoveResult = cimLibWrp.removeCIMFailureCheckFile (
					this.statusFileName,"protectedModeTst");
			DEBUG_MSG("Result of file removal operation: "+bRemoveResult);
		}
		
		DEBUG_MSG ("Protected Mode and Zone Status for URL " +
				cimLibWrp.getSiteURL ()+" is "+status+".");
		
		return new Integer(status);
	}
	
	/**
	* Returns station identifier encrypted using other arguments.
	* The library used for identification of the user's station
	* (computer) also performs the needed tests. The tests help
	* to make sure that machine on which the code is executed 
	* has the operating system set up correctly. Another layer of test 
	* is done using Java. 
	* @param nonce - the nonce that was sent in the response for
	*   the first stage of authentication. It is used for the
	*   encryption. 
	* @param sessId - the sessionID that was sent in the response 
	*   for first stage of authentication. It is used together with
	*   the shared key to prepare the encryption key.
	* @param jsValArr - JSON array containing a number of String
	*   attributes related to access to system properties from 
	*   JavaScript.
	* @return byte[] representing the ID of the user's computer.
	*/		
	public byte[] getStationID (String nonce,
			String sessId,
			String jsValArr) 
	{
		byte[] result = new byte[0];
		byte[] stIDHash = new byte[0];
		
		StationIdentUtils stIdU = StationIdentUtils.getInstance ();
		
		String stationIDPlain = null;
		
		//prepare status for the library JNI tests, each one
		// is represented by one status.
		int[] statusLibTest = new int[0];
		
		if (this.cimLibLoaded == true) 
		{
			try 
			{
				// alphanumeric stationID returned.
				stationIDPlain = getStationIdFromDLL ();
				// create digest of the stationID
				stIDHash = stIdU.createStationIdHash (stationIDPlain);
				// create status of the library tests
				statusLibTest = prepareLibTestStatus (stationIDPlain);
				
				if (CIMManager.YES.equals(debugMSG)) {
					//persist stationID plain on debug level
					DEBUG_MSG("StationID plain is: " + stationIDPlain);
					DEBUG_MSG("StationID hash is: " + new String (stIDHash, "UTF-8"));
					DEBUG_MSG ("Native library tests: " + 
							intArr2String (statusLibTest));					
				}
				
			} 
			catch (Exception e) 
			{
				DEBUG_MSG(
						"There was an error while obtaining stationID from native library. Detail: "
								+ e.getMessage());
				e.printStackTrace ();
			}
		} else 
		{
			DEBUG_MSG("Library wasn't loaded. Skipping JNI operations.");
		}
		
		try 
		{
			// assume session id not null
			if (sessId == null) 
			{
				throw new NullPointerException ("sessionID cannot be null");		
			}
			
			//do Java tests
			JavaAPPLTests javatests = doJavaTests ();
			 //evaluate data from the JSON String coming from JS
			int[] jsTestResults = prepareJSTestStatus (jsValArr);
			//evaluate data from Java tests
			int[] javaTestResults = javatests.getTestResults ();
			
			String JVMandJSTst = javatests.getTestsAsString ()+jsValArr;
			
			//append data coming from JS to the data coming from JVM
			int[] jvmJsResults = appendArrays (javaTestResults, jsTestResults);
			//generate hash for the whole string
			byte[] jvmAndJSTestHash = stIdU.createStationIdHash (JVMandJSTst);
			
			if (CIMManager.YES.equals(debugMSG)) 
			{
				DEBUG_MSG ("JS and Java tests: " + JVMandJSTst);		
				DEBUG_MSG ("Java and JS tests hash: " + 
						new String (jvmAndJSTestHash, "UTF-8"));
				DEBUG_MSG ("Java and JS test results: " + 
						intArr2String (jvmJsResults));				
			}			
			
			//encrypt the stationID or return stationID encrypted using session id
			byte[] encStIDHash = stIdU.encryptStationIDHash (Integer
					.parseInt (nonce), stIDHash, 
					stIdU.prepareCryptoKey(sessId, sharedKey), statusLibTest, 
					getLibInfo(stationIDPlain),
					jvmAndJSTestHash, jvmJsResults);
			
			DEBUG_MSG ("StationID hash returned.");
									
			return encStIDHash;
		} 
		catch (Exception e) 
		{		
			DEBUG_MSG ("There was an error while obtaining stationID. Detail: "
							+ e.getMessage());
			e.printStackTrace ();			
		}
		
		return result;
		
	}	
	
	/**
	 * Sets the properties for the class. Updates the attributes
	 * of this object with the input arguments.
	 * @param p Properties for configuration of the object.
	 */
	private void setCIMProperties (Properties p)
	{	
		CIMManager.debugMSG = p.getProperty (CONF_DEBUG_MSG);		
		CIMManager.libraryURL = p.getProperty (CONF_LIB_URL);
		
		String expiryPeriod = p.getProperty(CONF_EXP_PERIOD, "30");
		
		this.expiryPeriodMillis = Long.valueOf (expiryPeriod).longValue() * 
									24l * 60l * 60l * 1000l;

	}
	
	/**
	 * Method used for printing messages with DEBUG level. 
	 * @param message String representing message.
	 */
	protected final void DEBUG_MSG(String message) {
		if (CIMManager.DEBUG_ON) {
			System.out.println("[DEBUG]   " + message);
		}
	}
	
	/**
	 * Returns alphanumeric identifier for the currently used station (computer).
	 * Uses native library functionality to obtain the ID.
	 * @return String the stationID WITHOUT HASH.
	 * @throws Exception if the native operations may not be run on this machine.
	 */
	private String getStationIdFromDLL () throws Exception 
	{		
		String plainID = "";		
				
		// check, if dll may be loaded.
		if (this.cimLibWrp.mayRunNativeOperation (this.statusFileName,
				this.expiryPeriodMillis,"stationTst")) 
		{
			//get plain ID from dll.
			plainID = this.cimLibWrp.getStationIDPlain ();
			//remove created file.
			boolean bRemoveResult = cimLibWrp.removeCIMFailureCheckFile (
					this.statusFileName,"stationTst");
			DEBUG_MSG("Result of file removal operation: "+bRemoveResult);
		}
		else 
		{
			throw new Exception ("JNI operations cannot be started "
					+"on this machine.");			
		}
		
		return plainID;	
	}
	
	
	/**
	 * Creates String representation with ones and zeros for the
	 * input array.
	 * @param arr input array
	 * @return String string representation showing the input array
	 */
	private String intArr2String (int[] arr) 
	{
		String strArr = "";
		for (int i= 0; i< arr.length;i++) 
		{
			strArr = strArr+arr[i];
		}		
		return strArr;
	}
	
	/**
	 * Simplified testing method that executes selected tests making sure that
	 * the Java is loaded in order and is working. 
	 */
	private JavaAPPLTests doJavaTests () 
	{
		String[] sysProps = { 
				"application.home", 
				"http.agent", 
				"http.protocols", 
				"java.home", 
				"java.io.tmpdir",
				"java.library.path",
				"java.runtime.version",
				"java.version",
				"java.vm.version",
				"os.name",
				"os.version",
				"sun.boot.class.path",
				"sun.bootlibrary.path",
				"sun.cpu.isalist",
				"sun.os.path.level",
				"user.dir",
				"user.home",
				"user.name"
		};
				
		String retStr = "";
		int[] jTstResult = new int[sysProps.length];
				
		for (int i=0;i<sysProps.length;i++) 
		{
			String prop = System.getProperty(sysProps[i]);
			retStr = retStr + prop;
			jTstResult[i] =	(isEmpty (prop) ? UNSUCC_TEST : SUCC_TEST);
		}		
		
		return new JavaAPPLTests (jTstResult, retStr);
	}
	
	/**
	 * Method checking if String representing a certain operation is
	 * empty of not.
	 * @param val String representing the observed operation.
	 * @returns boolean true if the string is empty, false otherwise.
	 */
	private boolean isEmpty (String val) 
	{		
		return (val == null || "".equals (val));
	}
	
	/**
	 * Appends second int array to first int array.
	 * @param arrA first int array
	 * @param arrB second int array
	 * @return arrA appended with the arrB. 
	 */
	private int[] appendArrays (int[] arrA, int[] arrB) 
	{
		int[] retArr = new int[arrA.length + arrB.length];
		System.arraycopy(arrA, 0, retArr, 0, arrA.length);
		System.arraycopy(arrB, 0, retArr, arrA.length, arrB.length);
		return retArr;
	}
	
	private int[] prepareLibTestStatus (String stationIDPlain) 
	{
		final String UNSUCC_LIB_TST = "-1";
		
		if (stationIDPlain == null) {
			//return empty status
			return (new int[0]);
		}
		//split the string to the parts containing separate status of
		//each operation
		String[] splTtsts = stationIDPlain.split (";");
		int[] tstStatus = new int[splTtsts.length];
		for (int i = 0; i < splTtsts.length; i++) 
		{
			if (UNSUCC_LIB_TST.equals(splTtsts[i])) 
			{
				tstStatus[i] =UNSUCC_TEST;//unsuccessful test	
			}else 
			{
				tstStatus[i] =SUCC_TEST;//successful test	
			}			
		}		
		return tstStatus;
	}
	
	/**
	 * Returns string representation of the DLL file version.
	 * @param stationIDPlain the whole string including also information
	 * regarding the native module it's functional tests.
	 * The first part of the string is expected to be DLL version 
	 */
	private String getLibInfo(String stationIDPlain) 
	{
		if (stationIDPlain == null) 
		{
			//return null
			return null;
		}
		String[] splStId = stationIDPlain.split (";");
		//return first part
		return splStId[0];
	}
	
	private int[] prepareJSTestStatus(String jvmTests) throws Exception 
	{
		if (jvmTests == null) 
		{
			//return empty status
			return (new int[0]);
		}		
		try 
		{
			JSONArray jsArr = new JSONArray (jvmTests);
			int[] tstStatus =new int[jsArr.length()];
			for (int i=0; i<jsArr.length();i++) 
			{
				if (jsArr.isEmpty (jsArr.getString(i))) 
				{
					tstStatus[i] =UNSUCC_TEST;//unsuccessful test	
				}else 
				{
					tstStatus[i] =SUCC_TEST;//successful test	
				}
			}			
			return tstStatus;
		} catch (JSONException ex)
		{
			DEBUG_MSG("Error occured during parsing of the input JSON array. Details: "+
					ex.getMessage());
			throw ex;
		}		
	}
	/**
	 * Internally used class encapsulating the results of simple Java AppLet 
	 * tests (verification if loading Java and working with it is possible).
	 */
	private class JavaAPPLTests 
	{
		int[] testResults;
		String testsAsString;
		
		private JavaAPPLTests (int[] testResults, String testsAsString) 
		{
			this.testResults = testResults;
			this.testsAsString = testsAsString;
		}

		public int[] getTestResults () 
		{
			return testResults;
		}

		public String getTestsAsString () 
		{
			return testsAsString;
		}		
	}
}
