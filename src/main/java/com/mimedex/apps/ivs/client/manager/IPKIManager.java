package com.mimedex.apps.ivs.client.manager;

import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.security.pkcs_7.asn1.IssuerAndSerialNumber;

/**
 *
 * This interface declares methods for communication between
 * the javascript code and the SignClient API.
 *
 * The SignClient API is generally used for smart card based authentication and
 * signing.
 */
public interface IPKIManager
{
    /**
     * Performs base64 version of PKCS7 detached signature.
     * <p><b>NOTE:</b> This method doesn't logout and therefore allows <code>signDataBase64()</code>
     * or <code>digestDataBase64()</code> methods to be invoked again.
     * <p><b>NOTE:</b> Set detached OFF (setSignatureMode()) to use signed PKCS7.
     *
     * @param data Data to be signed in base64 encoding.
     * @return String PKCS7 signature in base64 encoding.
     * @see getErrorMessage
     * @see getErrorCode
     */
    public String signDetachedBase64(String data);

    /**
     * Performs base64 version of PKCS7 signature using one-pass signature service.
     * <p><b>NOTE:</b> set detached ON to get SHA-1 hash only.
     *
     * @param data Data to be signed in base64 encoding.
     * @return String PKCS7 signature or SHA-1 hash in base64 encoding.
     * @see getErrorMessage
     * @see getErrorCode
     */
    public String signDataBase64(String data);

    /**
     * Computes digest of the data.
     *
     * @param data Data to be digested in base64 encoding.
     * @return String digest in base64 encoding.
     * @see getErrorMessage
     * @see getErrorCode
     */
    public String digestDataBase64(String data);

    /**
     * Registers custom SignCallback.
     *
     * @param callback Object implementing custom SignCallback.
     * @return void.
     * @see getErrorMessage
     * @see getErrorCode
     */
    public void setSignCallback(ISignCallback callback);

    // settings

    /**
     * Sets PKCS7 to detached or signed mode.
     *
     * @param mode One of SIGMODE_PKCS7, SIGMODE_PDF, SIGMODE_BATCHTRANS or null.
     * @return boolean Return true if mode was set successfully.
     * @see getErrorMessage
     * @see getErrorCode
     */
    public boolean setSignatureMode(String mode);

    // certificates

        /**
         * Get certificate list info stored in PKCS12 file.
         *
         * @param fileOrDirName path and filename or path only.
         * <p>Path or filename can be in a normal form (C:\path\filename)
         * or in Java indexed form (C|path/filename).
         *
         * @param recurse true or false.
         * <p><b>NOTE:</b> Set to true, when <code>fileOrDirName</code> points to the root directory
         * and subdirectiries should be processed. For <code>fileOrDirName</code> of
         * type filename this parameter should be set to false.
         *
         * @return StructCertInfoList certificate list.
         * @see StructCertInfoList
         * @see StructCertInfo
         * @see getErrorMessage
         * @see getErrorCode
         */
    public StructCertInfoList getPKCS12Certificates(String fileOrDirName,
                                                    boolean recurse);

    /**
     * Get certificate list info stored in a smart card.
     *
     * @param libraryName Name of the smart card library.
     *
     * @param slotDescription Smart card slot description.
     *
     * @param recurse true or false.
     *
     * @return StructCertInfoList certificate list.
     * @see StructCertInfoList
     * @see StructCertInfo
     * @see getErrorMessage
     * @see getErrorCode
     */
    public StructCertInfoList getPKCS11Certificates(String libraryName,
                                                    String slotDescription,
                                                    boolean recurse);

    /**
     * Get certificate list stored in Windows certificate store.
     *
     * @param signOnly true to get only signing certs, false otherwise.
     * @param dhOnly true to get only DH certs, false otherwise.
     *
     * @return StructCertInfoList certificate list.
     * @see StructCertInfoList
     * @see StructCertInfo
     * @see getErrorMessage
     * @see getErrorCode
     */
    public StructCertInfoList getCAPIRegisteredCertificates(boolean signOnly,
                                                            boolean dhOnly);

    /**
     * Return smart card slot.
     */
    public int getSmartCardSlot();

    /**
     * Get card blocked info.
     */
    public String getCardBlockedInfo(String cardInfo, int blockedTimeSeconds) throws Exception;

    /**
     * Checks, if any device is installed for the profile entry.
     */
    public boolean isDeviceInstalled(String profileEntry);

    /**
     * Checks, if pin pad is installed.
     */
    public boolean hasPinpad();

    /**
     * Checks, if any card is present in the reader.
     */
    public boolean isSomeCardPresent (String readerName);

    // login logout

    /**
     * Used to login user using the security device
     * type indicated by the signature mode.
     *
     * @param pin PIN or "" or null.
     * @param label keyid_label to be used, or null.
     * @return true if login was successful, false otherwise.
     * @see getPKCS12Certificates
     * @see getPKCS11Certificates
     * @see getErrorMessage
     * @see getErrorCode
     */
    public boolean loginSigning(String pin, String label);

    /**
     * Used to login signing certificate for the pkcs12 file PIN (password).
     * 
     * @param fileName name of the file to login
     * @param pin PIN or "" or null.
     */
    public boolean loginSigningPKCS12 (String fileName, String pin);
    
    
    /**
     * Method used to login the signing certificate from the smart card.
     *
     * @param libraryName Name of the PKCS11 library to be used.
     * @param slotDescription Description of the slot to be used for login.
     * @param pin PIN or "" or null.
     * @param keyid keyid_label to be used or null.
     * @return true if login was successful, false otherwise.
     * @see getPKCS11Certificates
     * @see getErrorMessage
     * @see getErrorCode
     */
    public boolean loginSigningPKCS11(String libraryName,
                                      String slotDescription,
                                      String pin,
                                      String keyid);
    
    /**
     * Used to login the signing certificate stored in the Windows certificate store.
     *
     * @param pin PIN or "" or null.
     * @param keyid keyid_label to be used or null.
     * @return true if login was successful, false otherwise.
     * @see getCAPIRegisteredCertificates
     * @see getErrorMessage
     * @see getErrorCode
     */
    public boolean loginSigningCAPI(String pin, String keyid);

     /**
     * Used to login the DH (cipher) certificate.
     *
     * @param pin PIN or "" or null.
     * @param label keyid_label to be used or null.
     * @return true if login was successful, false otherwise.
     * @see getErrorMessage
     * @see getErrorCode
     */
    public boolean loginCipher(String pin, String label);
    
    public boolean loginCipherPKCS12 (String fileName, String pin);
    
    /**
     * Used to login the DH (cipher) certificate for the pkcs11 smart card or
     * token.
     *
     * @param libraryName Name of the PKCS11 library to be used.
     * @param slotDescription Description of the slot to be used for login.
     * @param pin PIN or "" or null.
     * @param keyid keyid_label to be used or null.
     * @return true if login was successful, false otherwise.
     * @see getPKCS11Certificates
     * @see getErrorMessage
     * @see getErrorCode
     */
    public boolean loginCipherPKCS11(String libraryName,
                                     String slotDescription,
                                     String pin,
                                     String keyid);

    

    /**
     * Checks, if the signing credential has been logged on.
     *
     * @return true, if any device has been logged on.
     */
    public boolean isLoggedInSigning();
    
    /**
     * Checks, if the cipher credential has been logged on.
     *
     * @return true, if any device has been logged on.
     */   
    public boolean isLoggedInCipher();
    
    /**
     * Logout from the currently used type of storage for both
     * signing and cipher.
     */
    public boolean logout();

    /**
     * Logout from the current signing to the current
     * type of storage.
     *
     * @return true on success, false otherwise.
     */
    public boolean logoutSigning();

    /**
     * Logout from the current cipher to the current
     * type of storage.
     *
     * @return true on success, false otherwise.
     */
    public boolean logoutCipher();
    
    
    public boolean needLocateSigningDevice ();
    /**
     * Locate signing device
     */
    public StructCertInfo locateSigningDevice();

    public boolean needLocateCipherDevice ();
    /**
     * Locate DH device: CAsAliases may be null.
     */
    public StructCertInfo locateCipherDevice(IssuerAndSerialNumber CAsAliases[]);

    // utility

    /**
     * Get string from local resource bundle.
     *
     * @param key Key used to lookup String in resource bundle.
     * @return The local String, or an error message if it's not found.
     */
    public String getStringFromResource(String key);

    /**
     * Return 'profileKey' path.
     *
     * @param profileKey
     * @see getErrorMessage()
     * @see getErrorCode()
     */
    public String getPath(String profileKey);

    /**
     * Return info of the certificate as a formatted string.
     *
     * @param cert CertInfo to be displayed.
     * @param alg digest algorithm selector.
     * @return formatted Subject and other info of the input certificate.
     * @see getErrorMessage
     * @see getErrorCode
     */
    public String formatCertInfo(StructCertInfo cert, int alg);

    /**
     * Return last error message. This method also clears the error message buffer.
     *
     * @return zero length String if no errors.
     */
    public String getErrorMessage();

    /**
     * Return last error code. This method also clears the error code buffer.
     *
     * @return zero if no errors or other return code.
     */
    public int getErrorCode();
}
