package com.mimedex.security.devicemgr.dllverifier;

import java.util.Hashtable;

/**
 * Performs verification of DLL files.
 */
public interface IDllVerifier {
	/**
	 * Sets parameters for DllVerifier instance
	 * 
	 * @param parameters
	 */
	void setParameters(Hashtable parameters);
	/**
	 * Sets names of DLL files to be verified.
	 * 
	 * @param dllNames
	 */
	void setDllNames(String[] dllNames);
	/**
	 * Adds name of one DLL file to be verified.
	 * 
	 * @param dllName
	 */
	void addDllName(String dllName);
	/**
	 * Adds name of one DLL file to be verified.
	 * 
	 * @param dllName
	 * @param dllPath
	 */
	void addDllName(String dllName, String dllPath);
	/**
	 * Performs verification.
	 */
	void performVerification();
	/**
	 * Returns if DLL file is verified or not.
	 * 
	 * @param dllName
	 * @param verified
	 * @return boolean
	 */
	boolean isDllVerified(String dllName, boolean verified);
	/**
	 * Returns if DLL file is verified against the given certificate.
	 * 
	 * @param dllName
	 * @param certificate
	 * @return boolean
	 */
	boolean isDllVerified(String dllName, byte[] certificate);
	/**
	 * Returns DLL verification informations.
	 * 
	 * @return DllVerificationInfo[]
	 */
	DllVerificationInfo[] getDllVerificationInfos();
	
}
