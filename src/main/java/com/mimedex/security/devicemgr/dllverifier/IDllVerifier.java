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
	 * @param tempDllName
	 * @param dllName
	 */
	void addDllName(String tempDllName, String dllName);
	/**
	 * Performs verification.
	 */
	void performVerification();
	/**
	 * Returns if DLL file is verified or not.
	 * 
	 * @param dllName
	 * @param fullPathProvided
	 * @return boolean
	 */
	boolean isDllVerified(String dllName, boolean fullPathProvided);
	/**
	 * Returns if the given DLL content is verified.
	 * 
	 * @param dllName
	 * @param data
	 * @return boolean
	 */
	boolean isDllVerified(String dllName, byte[] data);
	/**
	 * Returns DLL verification informations.
	 * 
	 * @return DllVerificationInfo[]
	 */
	DllVerificationInfo[] getDllVerificationInfos();
	
}
