/*
 * Checked exception for DLL verification failures, with an optional message.
 */
package com.mimedex.security.devicemgr.dllverifier;

public class DllVerificationException extends Exception {
    public DllVerificationException(){
    }
    public DllVerificationException(String message){
        super(message);
    }
}
