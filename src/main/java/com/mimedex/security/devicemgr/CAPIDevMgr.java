package com.mimedex.security.devicemgr;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.cryptoapi.CAPIHandler;
import com.mimedex.security.cryptoapi.CertInfoList;

import java.security.cert.X509Certificate;

public class CAPIDevMgr extends DeviceManager {

    /**
     * Reference to the common event logger
     *
     */
    private static final LLogger logger = LLoggerFactory.getLogger(CAPIDevMgr.class);

    /**
     * Handle implementing all CAPI service routines
     *
     */
    protected CAPIHandler m_handler;

    /**
     * Controls the use of Microsoft Windows related windows
     */
    protected boolean m_bAskMSPerm = false;

// ********************************************************
// Error code definitions
// ********************************************************
    public final static int E_OPERATION_FAILED = 0;
    /**
     * E_OPERATION_FAILED, 0, is also the code toDevMgrException yields when no code can be read
     * from a message.
     */
    public final static int E_DEVICE_NOT_OPENED = 1;
    public final static int E_DEVICE_NOT_INSTALLED = 2;
    public final static int E_INCORRECT_PIN = 3;
    public final static int E_ERROR_OPENING_SESSION = 4;
// ********************************************************
// Some value constants
// ********************************************************
    public final static String NO_EXPLICIT_CSP = "NOCSP";

    /**
     * Constructor
     *
     */
    public CAPIDevMgr() {
        super();
    }

    /**
     * Constructor
     *
     */
    public CAPIDevMgr(boolean bAskMSPerm) {
        super();
        // Read only by open(), so it has to be set before open is called.
        m_bAskMSPerm = bAskMSPerm;
    }

    /**
     * Opens Device Manger
     */
    public void open() throws DevMgrException {
        try {
            // Every other method uses m_handler, so open must succeed first. Before that, their
            // calls fail inside their try blocks and are converted like any other error. Any
            // failure here is reported as E_DEVICE_NOT_INSTALLED, whatever its message.
            m_handler = CAPIHandler.getInstance(m_bAskMSPerm, true);
        } catch (Exception e) {
            // Initializing of CAPI CSP failed -> CAPI not available
            throw toDevMgrException(e.getMessage(), E_DEVICE_NOT_INSTALLED);
        }
    }

// STATUS INFORMATION
    /**
     * Lists X509 certificates built from CertInfoList object (registered cert.
     * in the sytem)
     */
    public X509Certificate[] listCertificates() throws DevMgrException {
        // The DevMgrException catch below must stay ahead of the generic one. Otherwise the code
        // set by listRegisteredCertificates would be lost and parsed again from its message.
        try {
            CertInfoList list = listRegisteredCertificates();

            //Build certificates
            X509Certificate certs[] = new X509Certificate[list.getNumCertInfos()];
            // An empty list yields an empty array, not null.
            for (int i = 0; i < list.getNumCertInfos(); i++) {
                certs[i] = list.getCertInfoAt(i).getCertificate();
            }
            return certs;
        } catch (DevMgrException ex) {
            throw ex; // already converted, with its error code
        } catch (Exception ex) {
            logger.logApp(3, "listCertificates failed", ex);
            throw toDevMgrException(ex.getMessage());
        }
    }

    /**
     * Lists registered certificates
     */
    public CertInfoList listRegisteredCertificates() throws DevMgrException {
        try {
            return m_handler.getCertificatesFromSystem();
        } catch (Exception ex) {
            logger.logApp(3, "listRegisteredCertificates failed", ex);
            throw toDevMgrException(ex.getMessage());
        }
    }

    /**
     * Gets containers from smart card
     */
    public CertInfoList getContainersFromSC(String szExplicitCSP)
            throws DevMgrException {
        try {
            CertInfoList list = null;
            // NO_EXPLICIT_CSP selects the overload without a CSP argument; any other string is
            // passed on as a CSP name. A null argument throws inside the try and is converted.
            if (szExplicitCSP.equals(NO_EXPLICIT_CSP)) {
                list = m_handler.getContainersFromSC();
            } else {
                list = m_handler.getContainersFromSC(szExplicitCSP);
            }

            return list;
        } catch (Exception ex) {
            logger.logApp(3, "getContainersFromSC failed", ex);
            throw toDevMgrException(ex.getMessage());
        }
    }

// STORE
    public void registerP12WithCAPI(String szP12FileName,
            String szPassword)
            throws DevMgrException {
        try {
            m_handler.registerP12WithCAPI(szP12FileName, szPassword);
        } catch (Exception ex) {
            logger.logApp(3, "registerP12WithCAPI failed", ex);
            throw toDevMgrException(ex.getMessage());
        }
    }

    public void registerP12WithCAPI(byte[] p12Bytes,
            String szPassword)
            throws DevMgrException {
        try {
            m_handler.registerP12WithCAPI(p12Bytes, szPassword);
        } catch (Exception ex) {
            logger.logApp(3, "registerP12WithCAPI failed", ex);
            throw toDevMgrException(ex.getMessage());
        }
    }

    public void registerP12WithMSWizard(String szP12FileName)
            throws DevMgrException {
        try {
            m_handler.registerP12WithMSWizard(szP12FileName);
        } catch (Exception ex) {
            logger.logApp(3, "registerP12WithWizard failed", ex);
            throw toDevMgrException(ex.getMessage());
        }
    }

    public void registerCertToSystem(byte[] certBytes,
            String szWinContainerName)
            throws DevMgrException {
        try {
            m_handler.registerCertToSystem(certBytes, szWinContainerName);
        } catch (Exception ex) {
            logger.logApp(3, "registerCertToSystem failed", ex);
            throw toDevMgrException(ex.getMessage());
        }
    }

    public void registerCertFromSCToSystem(
            String szContainerName, String szReaderName,
            String szWinContainerName, String szExplicitCSP)
            throws DevMgrException {
        try {
            // Same NO_EXPLICIT_CSP rule as in getContainersFromSC.
            if (szExplicitCSP.equals(NO_EXPLICIT_CSP)) {
                m_handler.registerCertFromSCToSystem(
                        szContainerName, szReaderName, szWinContainerName);
            } else {
                m_handler.registerCertFromSCToSystem(
                        szContainerName, szReaderName, szWinContainerName,
                        szExplicitCSP);
            }
        } catch (Exception ex) {
            logger.logApp(3, "registerCertFromSCToSystem failed", ex);
            throw toDevMgrException(ex.getMessage());
        }
    }

    /**
     * Closes Device Manger
     */
    public void close() throws Exception {
    }

    /**
     * Converts the specified message to the DevMgrException.
     * If no code is given, this function tries to find the last '|' sign in the message string.
     * If found then reads the error code after it and uses the preceding message sub
     * string as the exception message.
     *
     * @param line : error messages separated with '|'
     * @param code : error code, or -1 to read it from the message
     * @return : DevMgrException with the message and code
     */
    private DevMgrException toDevMgrException(String line, int code) {
        int lPos;
        int errorCode = 0;
        // A null exception message becomes the text "null", so the result always carries a
        // message.
        line = (line != null) ? line : "null";
        String szError = line;

        // The value -1 means "parse the code from the message", so it cannot be passed as a real
        // code. The text after the last '|' must be an integer only: "Card missing|2" gives
        // message "Card missing" and code 2, and "a|b|3" gives "a|b" and 3.
        if (code == -1) {
            //No error code specified
            if ((lPos = line.lastIndexOf("|")) != -1) {
                try {
                    errorCode = Integer.valueOf(line.substring(lPos + 1)).intValue();
                    szError = line.substring(0, lPos);
                } catch (NumberFormatException e) {
                    // On a non-numeric tail such as "x|y", the code stays 0 (E_OPERATION_FAILED)
                    // and the whole line, bar included, is kept as the message.
                    logger.logApp(3, "toDevMgrException failed", e);
                }
            }
        } else {
            //Error code provided
            errorCode = code;
        }
        return new DevMgrException(szError, errorCode);
    }

    /**
     * Converts the specified message to the DevMgrException,
     * reading the error code after the last '|' sign in the message string.
     *
     * @param line : error messages separated with '|'
     * @return : DevMgrException with the message and code
     */
    private DevMgrException toDevMgrException(String line) {
        return toDevMgrException(line, -1);
    }
}
