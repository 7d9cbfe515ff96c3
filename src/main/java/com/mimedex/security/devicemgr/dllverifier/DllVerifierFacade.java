/*
 * Static entry points that hand a library path or name to the shared DllVerifierFactory instance,
 * differing only in the flag passed.
 */
package com.mimedex.security.devicemgr.dllverifier;

public class DllVerifierFacade {
    public static boolean verifyDllBeforeLoad(String dllFullPath){
        return DllVerifierFactory.getInstance().isDllVerified(dllFullPath,true);
    }

    public static boolean verifyDllBeforeLoadLibrary(String dllName){
        return DllVerifierFactory.getInstance().isDllVerified(dllName,false);
    }
}
