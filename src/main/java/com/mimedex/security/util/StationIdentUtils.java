package com.mimedex.security.util;

import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;
import com.mimedex.security.device.VirtualDevice;
import com.mimedex.security.util.exceptions.StationIdetificationException;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Implementation of mechanisms for station identifier distribution.<br/>
 * The decrypted message of station identification consists of these fields:
 * 
 *<pre>
nonce of type int;
P/H (whether the station id is sent as SHA-1 or plain text);
info about the native libraries;
test log of the native library;
station hash taken by the JVM;
test log of the JVM;
station identification</pre>
 * <br/><br/>Delimeter between string fields is ; char <br/>
 * All fields are mandatory number of fields delimeted by ; is fixed to 7.
 * 
 */
public class StationIdentUtils {

	/**
	 * Charset for every string/byte conversion here. The encrypting and decrypting sides must use
	 * the same one for the field layout to survive.
	 */
	private static final String CONST_UTF8 = "UTF-8";
	
	/**
	 * Generic IV for crypto operations
	 */
	private static final byte [] _IV = new byte[] { 16, 32, 48, 64, 80, 96, 112, -128 };
	
	/**
	 * Separator for CSV string values
	 */
	public static final String CSV_SEPARATOR = ";";
	
	/**
	 * Dummy default ctor.
	 */
	protected StationIdentUtils() {}
	
	/**
	 * Generator of random values
	 */
	private static SecureRandom rand;

	static {
		try {
			// mostly Sun's Javas should have SHA1PRNG algorithm 
			try{
				// If SHA1PRNG is missing, "BBS" is tried. If that also fails, the outer catch
				// leaves rand null.
				rand= SecureRandom.getInstance("SHA1PRNG");
			}
			catch(Exception ex){
				rand= SecureRandom.getInstance("BBS");
			}
			// draw first, so that the generator seeds itself and the seed below only supplements it
			rand.nextInt();
			rand.setSeed(new String("" + System.currentTimeMillis() + rand).getBytes());
			
		// catch everything as this is static
		} catch (Exception e) {
			// For JVM safety is set to null.
			// Later if SecureRandom is not accessible - the NPE will be thrown.
			e.printStackTrace();
			rand= null;
		}
	}

	/**
	 * One and only instance of StationIdentUtils class.
	 */
	private static StationIdentUtils instance = null;

	/**
	 * Returns the one and only instance of StationIdentUtils class.
	 * @return the StationIdentUtils instance
	 */
	public static StationIdentUtils getInstance() {
		// Created lazily without locking. The class keeps no instance state, so a race that builds
		// two instances only changes object identity.
		if (instance == null)
			instance = new StationIdentUtils();
		return instance;
	}

    /** 
     * Creates SHA1 station identification hash from plain text.<br/> 
     * The hash is returned as UTF-8 bytes of its lowercase hexadecimal representation.
     * @param stationIdPlain plain text station identifier
     * @return SHA1 hash of station identifier
     * @throws StationIdetificationException in case of failure
     */
	public byte[] createStationIdHash(String stationIdPlain) throws StationIdetificationException {
		try {
			byte[] stbytes = stationIdPlain.getBytes(CONST_UTF8);	
			return createHash(stbytes);
		} catch (Exception e ) {
			throw new StationIdetificationException("Unable to SHA-1 stationID hash." , e);
		}
	}

	private byte[] createHash(byte[] abytes) throws Exception {
		VirtualDevice vDev = new VirtualDevice();
		// The digest is returned as the UTF-8 bytes of its hex text, not raw, so a 20-byte SHA-1
		// digest becomes 40 bytes.
		return convertToHex(vDev.digestData(abytes, X509ObjectIdentifiers.id_SHA1.getId())).getBytes(CONST_UTF8);
	}

	private String convertToHex(byte[] data) {  
	       StringBuffer buf = new StringBuffer();  
	       for (int i = 0; i < data.length; i++) {   
	           // The byte is sign-extended to int before >>>, so the mask is required. Byte -1
	           // gives 0x0FFFFFFF, which is masked to 0x0F and written as 'f'.
	           int halfbyte = (data[i] >>> 4) & 0x0F;  
	           int two_halfs = 0;  
	           // Runs exactly twice, high nibble then low, so byte 0x3A gives "3a". Letters are
	           // lowercase.
	           do {   
	               if ((0 <= halfbyte) && (halfbyte <= 9))   
	                   buf.append((char) ('0' + halfbyte));  
	               else   
	                   buf.append((char) ('a' + (halfbyte - 10)));  
	               halfbyte = data[i] & 0x0F;  
	           } while(two_halfs++ < 1);   
	       }   
	       return buf.toString();  
		}


    /** 
     * Encrypts the SHA1 hash of the station identification using 3-DES.
     * @param nonce random generated nonce to avoid replay attack
     * @param stationIdHash hash of the station identifier as byte array
     * @param sessionKey string session key
     * @param testStatusLib testing status of the Library (implementation specific - could be empty)
     * @param nativeLibInfo info about the native libraries (implementation specific - could be empty)
     * @param stationHashJVM - SHA1 hash realized on JVM (implementation specific - could be empty)
     * @param testStatusJVM testing status of the JVM  (implementation specific - could be empty)
     * @return encrypted bytes array
     * @throws StationIdetificationException in case of exception during creation
     */
    public byte[] encryptStationIDHash(int nonce, byte[] stationIdHash, String sessionKey, int[] testStatusLib, String nativeLibInfo, byte[] stationHashJVM, int[] testStatusJVM) throws StationIdetificationException {
    	try {
			// This path always tags the identifier as ST_ID_HASH.
			return encryptStationIdent(nonce, stationIdHash, sessionKey, StationIdentRetStruct.ST_ID_HASH,testStatusLib,nativeLibInfo,stationHashJVM,testStatusJVM);
		} catch (Exception e) {
			throw new StationIdetificationException("Unable to encrypt StationIDHash." , e);
		}
	}

	/**
	 * Encrypt station identifier using 3-DES algorithm in CBC mode.
     * @param nonce random generated nonce to avoid replay attack
     * @param stIdentifier station identifier (hash or plain text) as byte array
     * @param sessionKey string session key
     * @param type type of Station ID - supported are <code>ST_ID_PLAIN</code> and <code>ST_ID_HASH</code>
     * @param testStatusLib testing status of the Library (implementation specific - could be empty)
     * @param nativeLibInfo info about the native libraries (implementation specific - could be empty)
     * @param stationHashJVM - SHA1 hash realized on JVM (implementation specific - could be empty)
     * @param testStatusJVM testing status of the JVM  (implementation specific - could be empty)
     * @return encrypted data
	 * @throws Exception in case of failure to create session key or encryption
	 */
	private byte[] encryptStationIdent(int nonce, byte[] stIdentifier, String sessionKey,
			String type, int[] testStatusLib,String nativeLibInfo, byte[] stationHashJVM, int[] testStatusJVM) throws Exception {
		VirtualDevice vDev = new VirtualDevice();
		// DESedeKeySpec reads 24 bytes from offset 0 of the UTF-8 key. A shorter key throws
		// InvalidKeyException, and bytes past 24 are ignored. A 40-character key from
		// prepareCryptoKey therefore uses only its first 24 hex characters.
		SecretKey secKey = vDev.generateSessionKey(PKCSObjectIdentifiers.des_EDE3_CBC.getId(), new DESedeKeySpec(sessionKey.getBytes(CONST_UTF8),0));
		byte[] data2Enc = prepareEncMsg(nonce, stIdentifier, type, testStatusLib,nativeLibInfo, stationHashJVM, testStatusJVM);
		// Encryption and decryption use the same fixed _IV. In CBC a mismatch garbles the first
		// 8-byte block, so both must stay equal.
		return vDev.encryptData(secKey, _IV, data2Enc, PKCSObjectIdentifiers.des_EDE3_CBC.getId());
	}

	/**
	 * Decrypt station identifire using 3-DES algorithm in CBC mode.
	 * @param sessionKey string session key
	 * @param cipherText data encoded in 3-DES
	 */
	private byte[] decryptStationIdent(String sessionKey, byte[] cipherText) throws Exception {
		VirtualDevice vDev = new VirtualDevice();
		SecretKey secKey = vDev.generateSessionKey(PKCSObjectIdentifiers.des_EDE3_CBC.getId(), new DESedeKeySpec(sessionKey.getBytes(CONST_UTF8),0));
		// Same key derivation and _IV as encryptStationIdent, so any change there must be mirrored
		// here.
		byte[] decMsg = vDev.decryptData(secKey.getEncoded(), _IV, cipherText, PKCSObjectIdentifiers.des_EDE3_CBC.getId());
		return decMsg;
	}

	/**
	 * Prepare message for encryption.<br/>
	 * <br/>Order of the fields is fixed, separated by {@link #CSV_SEPARATOR}:
	 *<pre>
.nonce of type int;
.P/H (whether the station id is sent as SHA-1 or plain text);
.info about the native libraries;
.test status of the native library;
.station hash taken by the JVM;
.test status of the JVM;
.station identification</pre>
	 * @param nonce random generated nonce to avoid replay attack
	 * @param stIdentifier SHA1 or plain text of station ID stored as byte array
	 * @param type type of Station ID - supported are <code>ST_ID_PLAIN</code> and <code>ST_ID_HASH</code>
	 * @param testStatusLib testing status of the Library (implementation specific - could be empty)
	 * @param nativeLibInfo info about the native libraries (implementation specific - could be empty)
	 * @param stationHashJVM - SHA1 hash realized on JVM (implementation specific - could be empty)
	 * @param testStatusJVM testing status of the JVM  (implementation specific - could be empty)
	 * @return bytes of data to encript
	 * @throws UnsupportedEncodingException when <code>UTF-8</code> is unsupported on platform
	 */
	private byte[] prepareEncMsg(int nonce, byte[] stIdentifier, String type, int[] testStatusLib,String nativeLibInfo, byte[] stationHashJVM, int[] testStatusJVM) throws UnsupportedEncodingException {
		String testStatusLibS = intArray2String(testStatusLib);
		String testStatusJVMS = intArray2String(testStatusJVM);
		// Only the last field may contain ';' because parseStationCSV splits with a limit of 7. A
		// ';' in any earlier field shifts every following field. A null nativeLibInfo is written
		// as the text "null", and stationHashJVM must be non-null, though empty is fine.
		return new StringBuffer()
			.append(nonce + CSV_SEPARATOR)
			.append(type + CSV_SEPARATOR)
			.append(nativeLibInfo + CSV_SEPARATOR)
			.append(testStatusLibS + CSV_SEPARATOR)
			.append(new String(stationHashJVM,CONST_UTF8) + CSV_SEPARATOR)
			.append(testStatusJVMS + CSV_SEPARATOR)
			.append(new String(stIdentifier, CONST_UTF8))
			.toString().getBytes(CONST_UTF8);
	}


	/**
	 * Convert array of int values to string.
	 * @param arr array of <code>int</code> values
	 * @return array converted to string
	 */
	private String intArray2String(int [ ] arr){
		String arrStr = "";
		if(arr == null){
			return arrStr;
		}
		// Values are joined with no separator and read back one character each, so only 0 to 9
		// round-trip. {1,0,12} becomes "1012" and returns as {1,0,1,2}. A null array becomes "".
		for(int a =0 ; a < arr.length ;a++){
			arrStr+=arr[a];
		}
		return arrStr;
	}

	/**
	 * Convert string to array of int values.
	 * @param strArr string containing arrays of <code>int</code> values
	 * @return strArr as <code>int</code> array
	 */
	private int[] String2intArray(String strArr){
		// An empty field yields an empty array, not null, so a null array on the encrypting side
		// arrives as length 0.
		int [ ] intArr = new int [strArr.length()];

		for (int i=0; i< strArr.length(); i++) {
			// getNumericValue maps '0'-'9' to 0-9, letters to 10-35 and other characters to -1, so
			// "1a-" gives {1,10,-1}.
			intArr[i] =  Character.getNumericValue(strArr.charAt(i));
		}
		return intArr;
	}

	/**
	 * Return the crypto key built as hexadecimal SHA1( sessionKey + sharedSecret).
	 * @param sessionKey session key part of the crypto key
	 * @param sharedSecret shared secret part of the crypto key
	 * @return SHA1( sessionKey + sharedSecret)
	 * @throws StationIdetificationException in case of failure
	 */
	public String prepareCryptoKey(String sessionKey, String sharedSecret) throws StationIdetificationException{
		try {
			byte [ ] keyBytes = new StringBuffer().append(sessionKey).append(sharedSecret).toString().getBytes(CONST_UTF8);
			// Returns 40 lowercase hex characters. The parts are joined without a separator, so
			// ("ab","c") and ("a","bc") give the same key.
			return new String(createHash(keyBytes), CONST_UTF8);
		} catch (Exception e) {
			throw new StationIdetificationException("Unable to prepare CryptoKey." , e);
		}
	}
	/**
	 * Generates random value.
	 * @return random generated value
	 */
	public int prepareNonce() {
		// Throws NullPointerException if the static initializer could not obtain a generator.
		return rand.nextInt();
	}

	/**
	 * Decrypts and parses the station identification data.
	 * @param sessionKey string session key
	 * @param cipherText cipher text encrypted in 3-DES algorithm
	 * @throws StationIdetificationException in case of failure on decryption or parsing identifier structure
	 * @return {@link StationIdentRetStruct} structure with decoded data
	 * @see #decryptStationIdent(String, byte[])
	 */
	public StationIdentRetStruct decryptStationIDHash(String sessionKey, byte [ ] cipherText) throws StationIdetificationException {
		try {
			decryptStationIdent(sessionKey, cipherText);

			// The plaintext is read as UTF-8, matching prepareEncMsg.
			return parseStationCSV( new String(decryptStationIdent(sessionKey, cipherText), CONST_UTF8));
		} catch (Exception e ) {
			throw new StationIdetificationException("Unable to decrypt StationIDHash." , e);
		}
	}
	/**
	 * Parse station identification structure from CSV string.
	 * @param csvStr station identification structure stored in <code>String</code> format
	 * @return station identification structure as {@link StationIdentRetStruct}
	 * @throws StationIdetificationException in case of failure on parsing identifier structure
	 */
	private StationIdentRetStruct parseStationCSV(String csvStr) throws StationIdetificationException{
		/* nonce, stationIDtype, nativeLibInfo, testStatusLib, stationHashJVM, testStatusJVM, stationId */
		String [ ] splStr = csvStr.split(CSV_SEPARATOR,7);
		// Fewer than 7 fields or a non-numeric nonce surface as exceptions here and are rewrapped.
		// The constructor takes fields out of message order: [6] is the id, [1] the type and [0]
		// the nonce.
		try {
			return new StationIdentRetStruct( splStr[6].getBytes(CONST_UTF8) , splStr[1], Integer.parseInt(splStr[0]),
				splStr[2],String2intArray(splStr[3]),splStr[4].getBytes(CONST_UTF8),String2intArray(splStr[5]) );
		} catch (Exception e) {
			throw new StationIdetificationException("Station identifier must be structured a CSV string." , e);
		}
	}


	/** 
	 * Decoded station identification data.
     */
	public class StationIdentRetStruct {
		/**
		 * Station identifier
		 */
		byte [ ] stationIdHash;
		
		/**
		 * Nonce sent with the station identification.
		 */
		int nonce;
		
		/**
		 * Fixed value indicating that the plain text is stored.
		 */
		public static final String ST_ID_PLAIN = "P";
		
		/**
		 * Fixed value indicating that the hash is stored.
		 */
		public static final String ST_ID_HASH = "H";
		
		private String nativeLibInfo;
		int[] testStatLib;
		byte [ ] stationHashJVM;
		int [ ]testStatJVM;
		/**
		 * This default is kept by the two-argument constructor. The full constructor overwrites
		 * it, even with null.
		 */
		String type = ST_ID_HASH;
		
		/**
		 * Ctor.
		 * @param stationIdHash byte array containing station ID
		 * @param nonce nonce
		 * @param type type of Station ID - supported are <code>ST_ID_PLAIN</code> and <code>ST_ID_HASH</code>
		 * @param nativeLibInfo Info about the native libraries.
		 * @param testStatLib test status information of the native library
		 * @param stationHashJVM station identification information taken by the JVM
		 * @param testStatJVM test status information of the JVM
		 * 
		 */
		public StationIdentRetStruct(byte [ ] stationIdHash, String type, int nonce, String nativeLibInfo, int[] testStatLib, byte[] stationHashJVM, int [ ]testStatJVM){
			// Arrays are stored as passed, not copied. As this is an inner class, code outside
			// needs an enclosing StationIdentUtils instance to construct it.
			this.stationIdHash = stationIdHash;			
			this.type = type;
			this.nonce = nonce;
			this.nativeLibInfo= nativeLibInfo;
			this.testStatLib= testStatLib;
			this.stationHashJVM= stationHashJVM;
			this.testStatJVM = testStatJVM;
		}
		
		/**
		 * Ctor
		 * @param stationIdHash byte array containing station ID
		 * @param nonce nonce
		 */
		public StationIdentRetStruct(byte [ ] stationIdHash,int nonce){
			// Only id and nonce are set. The other fields stay null and type stays ST_ID_HASH.
			this.stationIdHash = stationIdHash;			
			this.nonce = nonce;
		}
		/**
		 * Get station ID hash.
		 * @return hash of station ID as byte array
		 * @see #stationIdHash
		 */
		public byte [ ] getStationIdHash() {
			// Returns the stored array itself, so changes by the caller alter this object.
			return stationIdHash;
		}
		/**
		 * Set station ID byte array.
		 * @param stationIdHash station ID 
		 * @see #stationIdHash
		 */
		public void setStationIdHash(byte [ ] stationIdHash) {
			this.stationIdHash = stationIdHash;
		}
		/**
		 * Get nonce.
		 * @return nonce
		 * @see #nonce
		 */
		public int getNonce() {
			return nonce;
		}
		/**
		 * Set nonce.
		 * @param nonce nonce
		 * @see #nonce
		 */
		public void setNonce(int nonce) {
			this.nonce = nonce;
		}
		/**
		 * Get information about type of station ID.<br/>
		 * Should by one of <code>ST_ID_PLAIN</code> or <code>ST_ID_HASH</code>.
		 * @return type of station ID
		 * @see #ST_ID_PLAIN
		 * @see #ST_ID_HASH
		 */
		public String getType() {
			return type;
		}
		/**
		 * Set information about type of station ID.<br/>
		 * Should by one of <code>ST_ID_PLAIN</code> or <code>ST_ID_HASH</code>.
		 * @param type type of station ID
		 * @see #ST_ID_PLAIN
		 * @see #ST_ID_HASH
		 */
		public void setType(String type) {
			this.type = type;
		}
		
		public String getNativeLibInfo() {
			return nativeLibInfo;
		}
				
		public int[] getTestStatLib() {
			return testStatLib;
		}
		
		public byte[] getStationHashJVM() {
			return stationHashJVM;
		}
		
		public int[] getTestStatJVM() {
			return testStatJVM;
		}

	}
}
