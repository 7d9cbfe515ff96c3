package com.mimedex.apps.ivs.client.manager;

/**
 * Interface containing signatures to methods used for communication 
 * of the Java code with the native library module responsible for 
 * providing of functionality for identifying user's computer based 
 * on system properties available at the particular computer.
 */
public interface ICIMManager {

	/**
	 * Returns values indicating the protected mode (PM) and security
	 * zone (SZ) configuration of the browser. For more details,
	 * refer to functional specification of the native module.
	 */
	public Integer getProtectedModeAndZoneStatus();
	
	/**
	 * Returns station identifier encrypted using session id.
	 * The library used for identification of the user's station
	 * (computer) also performs the needed tests. The tests help
	 * to make sure that machine on which the code is executed 
	 * has the operating system set up correctly. Another layer of test 
	 * is done using Java. 
	 * @param nonce - the nonce that was sent in the response for
	 *   the first stage of authentication. It is used for the
	 *   encryption. 
	 * @param sessId - the sessionID that was sent in the response 
	 *   for first stage of authentication. It is used for preparing
	 *   the encryption key.
	 * @param jsValArr - JSON array containing a number of String
	 *   attributes related to access to system properties from 
	 *   JavaScript.
	 * @return byte[] representing the ID of the user's computer.
	 */
	public byte[] getStationID (
			String nonce,
			String sessId,
			String jsValArr
			);
			
}
