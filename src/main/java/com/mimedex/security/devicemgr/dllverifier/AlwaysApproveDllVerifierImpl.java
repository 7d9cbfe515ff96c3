package com.mimedex.security.devicemgr.dllverifier;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;

import java.util.Hashtable;

/**
 * This class implements IDllVerifier interface. The isDllVerified method always returns <b>true</b>
 * @see com.mimedex.security.devicemgr.dllverifier.DllVerifierFactory
 * @see com.mimedex.security.devicemgr.dllverifier.HashAndSizeDllVerifierImpl
 */
public class AlwaysApproveDllVerifierImpl implements IDllVerifier {
    private static final LLogger logger = LLoggerFactory.getLogger(AlwaysApproveDllVerifierImpl.class);

    public AlwaysApproveDllVerifierImpl(){
        logger.logApp(1,"Creating instance of "+getClass().getName(),null);
    }
    /**
     * Method which can be used to set verifier specific parameters (like URL for the server,...).
     * This implementation ignores them.
     */
    public void setParameters(Hashtable params){}
    /**
     * This method together with <b>performVerification</b> method is used to do the 'batch' verification -
     * first this method is called with array of DLL names (or full path) and then performVerification method
     * is called after that. This implementation only logs the names.
     */
    public void setDllNames(String[] dllNames){
        logger.logApp(1,"Adding DLLs for verification:",null);
        for (int i=0;i<dllNames.length;i++)
            logger.logApp(1,"  "+dllNames[i],null);
    }
    /**
     * Does nothing, every DLL is approved.
     */
    public void performVerification() {
    }
    /**
     * Logs the request and always approves the DLL.
     * @param dllName - DLL name identifier (either 'short' name like "ntdll.dll", or full path).
     * @param fullPathProvided - whether dllName is a full path.
     * @return always true.
     */
    public boolean isDllVerified(String dllName, boolean fullPathProvided) {
        logger.logApp(1,"approved verification requested for:"+dllName+"; full path flag:"+
                      fullPathProvided,null);
        return true;
    }
    /**
     * Logs the request and always approves the DLL.
     * @param data -  the raw DLL content
     * @param dllName - DLL name identifier (either 'short' name like "ntdll.dll", or full path).
     * @return always true.
     */
    public boolean isDllVerified(String dllName, byte[] data){
        logger.logApp(1,"approved verification requested for raw data for:"+
                      dllName,null);
        return true;
    }

    /**
     * Does nothing in this implementation.
     * @param dllName new dllName.
     */
    public void addDllName(String dllName){
    }

    /**
     * Does nothing in this implementation.
     * @param tempDllName The name of the DLL which is already added
     * @param dllName The name which should substitute the first one
     */
    public void addDllName(String tempDllName, String dllName){
    }

    /**
     * Returns DLL infos - object encapsulating the DLL hash and size information.
     *
     * @return an empty array, as no DLL is processed by this implementation.
     */
    public DllVerificationInfo[] getDllVerificationInfos() {
        return new DllVerificationInfo[0];
    }

}
