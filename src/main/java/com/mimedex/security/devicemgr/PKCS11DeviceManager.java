package com.mimedex.security.devicemgr;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.pkcs11.ckCore.ckCryptoki;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;
import com.mimedex.security.pkcs11.provider.LCPROVIDER_PKCS11;
import com.mimedex.security.pkcs11.provider.capability.ReaderCapabilities;
import com.mimedex.security.pkcs11.provider.capability.TokenCapabilities;
import com.mimedex.security.pkcs11.provider.dataprovider.CertificateProvider;
import com.mimedex.security.pkcs11.provider.p11Session;
import com.mimedex.security.pkcs11.provider.x509.p11X509Certificate;
import com.mimedex.security.pkcs11.query.ckTokenFlags;
import com.mimedex.security.util.X509Utils;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class PKCS11DeviceManager extends DeviceManager {

    /**
     * Reference to the common event logger
     *
     */
    private static final LLogger logger = LLoggerFactory.getLogger(PKCS11DeviceManager.class);

    /**
     * Reference to the opened session
     *
     */
    protected p11Session m_p11Session;

    /**
     * Reference to the used dll file name
     */
    protected StringBuffer m_dllName;

    /**
     * Reference to the Cryptoki object if device no opened
     *
     */
    protected ckCryptoki m_cryptoki;
// ********************************************************
// Error code definitions
// ********************************************************
    public final static int E_OPERATION_FAILED = 0;
    public final static int E_DEVICE_NOT_OPENED = 1;
    public final static int E_DEVICE_NOT_INSTALLED = 2;
    public final static int E_INCORRECT_PIN = 3;
    public final static int E_ERROR_OPENING_SESSION = 4;

    /**
     * Constructor
     *
     */
    public PKCS11DeviceManager(String dllName) {
        super();
        m_p11Session = null;
        m_dllName = null;
        m_cryptoki = null;
        // fileExists, called from isDeviceInstalled, rewrites this buffer in place: it converts
        // the separators and may prefix the directory where the library was found. Later calls
        // then use that path. A null dllName throws NullPointerException here.
        m_dllName = new StringBuffer(dllName);
    }

    /**
     * Opens Device Manger
     */
    public void open(int nSlot) throws DevMgrException {
        File dll = new File(m_dllName.toString());

        // A bare name is checked against the working directory here, not the library path. It only
        // passes once isDeviceInstalled has written the found directory into m_dllName, or when
        // the file sits in the working directory.
        if (!dll.exists()) {
            //Cant open session on PKCS11 which is not installed
            throw new DevMgrException("File " + m_dllName.toString() + " not found.",
                    E_DEVICE_NOT_INSTALLED);
        }

        //Terminate session
        close();

        //Open new session on specified slot
        try {
            // The close() above drops any earlier session and the cached ckCryptoki before the new
            // session starts. A failure in close propagates out of open unchanged.
            m_p11Session = LCPROVIDER_PKCS11.getInstance(false).startSession(dll.toString(), nSlot);
            m_p11Session.openSession();
        } catch (Exception e) {
            String message = e.getMessage();
            if (e instanceof com.mimedex.security.pkcs11.exceptions.ckException) {
                message = ((com.mimedex.security.pkcs11.exceptions.ckException) e).getErrorMsg();
            }
            throw new DevMgrException(message, E_ERROR_OPENING_SESSION);
        }
    }

    /**
     * Opens Device Manger and performs login to PKCS11 session
     */
    public void open(int nSlot, String strPIN) throws DevMgrException {
        open(nSlot);

        //Invoke login; on login failure the session is terminated.
        try {
            // A null PIN leaves the session open without a login. Any exception from login is
            // reported as E_INCORRECT_PIN, but only a p11Exception also ends the session and
            // clears m_p11Session.
            if (strPIN != null) {
                try {
                    m_p11Session.login(strPIN, false);
                } catch (p11Exception e) {
                    //Terminate session for the PIN failure
                    try {
                        LCPROVIDER_PKCS11.getInstance(false).terminateSession(m_p11Session);
                        m_p11Session = null;
                    } catch (p11Exception f) {
                        logger.logApp(3, "LCPROVIDER_PKCS11.getInstance failed, proceeding..", f);
                    }
                    throw new p11Exception(e);
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (e instanceof com.mimedex.security.pkcs11.exceptions.ckException) {
                message = ((com.mimedex.security.pkcs11.exceptions.ckException) e).getErrorMsg();
            }

            throw new DevMgrException(message, E_INCORRECT_PIN);
        }
    }

    /**
     * Lists X509 certificates with no private key on the device.
     * Only certificates belonging to the device
     * are returned carrying information about their private
     * key. Typically no PIN is not requested, except for the
     * PKCS11 devices where PIN is requested because private
     * key information is requested also.
     */
    public X509Certificate[] listCertificates() throws DevMgrException {
        return listCertificates(null);
    }

    /**
     * Lists X509 certificates with no private key
     * on the device with specified certificate factory provider.
     */
    public X509Certificate[] listCertificates(String certFactoryProvider)
            throws DevMgrException {
        //Check if device is opened.
        if (m_p11Session == null) {
            throw new DevMgrException("PKCS11DeviceManager must be opened prior listing certificates",
                    E_DEVICE_NOT_OPENED);
        }

        try {
            CertificateProvider cp = m_p11Session.getCertificateProvider();
            cp.refresh();
            Vector certs = cp.getAllCertificates();
            String[] labels = cp.getLabels();

            // The labels serve only to check that the provider's two lists line up. A null or a
            // size mismatch is reported as a DevMgrException carrying that message.
            if (certs == null || labels == null ||
                    certs.size() != labels.length) {
                throw new IllegalStateException("cert provider returned invalid combination of certs and labels");
            }

            Vector x509CertVector = new Vector();
            Enumeration e = certs.elements();
            p11X509Certificate cert;

            while (e.hasMoreElements()) {
                cert = (p11X509Certificate) e.nextElement();
                x509CertVector.add(X509Utils.buildX509Certificate(cert.getEncoded(), certFactoryProvider));
            }

            // A device with no certificates gives an empty array.
            return (X509Certificate[]) x509CertVector.toArray(new X509Certificate[0]);
        } catch (Exception e) {
            String message = e.getMessage();
            if (e instanceof ckException) {
                message = ((ckException) e).getErrorMsg();
            } else if (e instanceof p11Exception) {
                message = ((p11Exception) e).getCkErrorMessage();
            }

            throw new DevMgrException(message);
        }
    }

    /**
     * Close Device Manager
     */
    public void close() throws DevMgrException {
        try {
            //If session is open then close it; a session whose logout or close fails
            //(e.g. the token was removed) is finished and dropped all the same
            if (m_p11Session != null) {
                // If logout and closeSession both throw, the closeSession exception replaces the
                // logout one. Either way it is wrapped below only after the session has been
                // finished and cleared.
                try {
                    if (m_p11Session.isLoggedIn()) {
                        m_p11Session.logout();
                    }
                } finally {
                    try {
                        if (m_p11Session.hasOpenSession()) {
                            m_p11Session.closeSession(); // also ends the login, should logout have failed
                        }
                    } finally {
                        LCPROVIDER_PKCS11.getInstance(false).finishSession(m_p11Session);
                        m_p11Session = null;
                    }
                }
            }

            //If ckCryptoki object used then close it
            if (m_cryptoki != null) {
                // m_cryptoki is created only by getFirstSlotWithCard or isDeviceInstalled, and it
                // is finalized before it is unloaded.
                m_cryptoki.Finalize();
                m_cryptoki.Unload();
                m_cryptoki = null;
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (e instanceof com.mimedex.security.pkcs11.exceptions.ckException) {
                message = ((com.mimedex.security.pkcs11.exceptions.ckException) e).getErrorMsg();
            }
            throw new DevMgrException(message);
        }
    }

    /**
     * Checks if card is present in the specified slot
     */
    public static boolean isCardPresent(int nSlot, ckCryptoki cryptoki) throws ckException {
        ReaderCapabilities rc = new ReaderCapabilities(cryptoki);
        // Capability values are strings, and a missing count makes parseInt throw
        // NumberFormatException.
        int numflags =
                Integer.parseInt((String) rc.get("reader.slot." + nSlot + ".flag.count"));
        int flgs;

        for (flgs = 0; flgs < numflags; flgs++) {
            Object flagValue =
                    rc.get("reader.slot." + nSlot + ".flag." + flgs);

            // Flags are matched by name, so a present token needs the exact text CKF_TOKEN_PRESENT
            // among flags 0 to count-1.
            if (flagValue.equals("CKF_TOKEN_PRESENT")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first slot with card present in the specified security module (dll module).
     * Generally the dll is protected by the PIN, but here no PIN is required to run library.
     * So the same dll can be used to test if card is present for example in any other
     * security module (specified with other dllMoudule).
     *
     * @throws DevMgrException
     * @return : slot number with card present, -1 if no card present at all.
     */
    public int getFirstSlotWithCard() throws DevMgrException {
        return getFirstSlotWithCard(-1);
    }

    /**
     * Returns the first slot with card present in the specified security module (dll module).
     * Generally the dll is protected by the PIN, but here no PIN is required to run library.
     * So the same dll can be used to test if card is present for example in any other
     * security module (specified with other dllMoudule).
     *
     * @param prefferedSlot : first slot to search for token.
     * @throws DevMgrException
     * @return : slot number with card present, -1 if no card present at all.
     */
    public int getFirstSlotWithCard(int prefferedSlot) throws DevMgrException {
        File dll = new File(m_dllName.toString());

        if (!dll.exists()) {
            //Cant get slots for PKCS11 which is not installed
            throw new DevMgrException("File " + m_dllName + " not found.",
                    E_DEVICE_NOT_INSTALLED);
        }

        //Tries to return the first slot with token
        try {
            LCPROVIDER_PKCS11.getInstance(false);
            //If ckCryptoki object not used then open it
            if (m_cryptoki == null) {
                // Created lazily without a session and kept until close(); isDeviceInstalled
                // shares the same instance.
                m_cryptoki = new ckCryptoki(m_dllName.toString(), true);
            }

            ReaderCapabilities rc = new ReaderCapabilities(m_cryptoki);
            int numslots =
                    Integer.parseInt((String) rc.get("reader.slot.count"));

            int nSlot = -1;
            // The preferred slot is tried first only when it lies in 0..numslots-1, and the scan
            // then skips it because it was already checked. For example, with four slots and no
            // card in preferred slot 2, the order is 2, then 0, 1 and 3. With -1 or an
            // out-of-range value, the scan simply starts at 0.
            if ((prefferedSlot >= 0) && (prefferedSlot <= numslots - 1)
                    && (isCardPresent(prefferedSlot, m_cryptoki))) {
                //Preffered slot has card present
                nSlot = prefferedSlot;
            } else {
                //Preffered slot does not have card present, search others
                for (int i = 0; i < numslots; i++) {
                    if (i == prefferedSlot) {
                        continue;
                    }

                    if (isCardPresent(i, m_cryptoki)) {
                        nSlot = i;
                        break;
                    }
                }
            }

            return nSlot;
        } catch (Exception e) {
            String message = e.getMessage();
            if (e instanceof com.mimedex.security.pkcs11.exceptions.ckException) {
                message = ((com.mimedex.security.pkcs11.exceptions.ckException) e).getErrorMsg();
            }

            throw new DevMgrException(message);
        }
    }

    /**
     * Checks if PKCS11 driver for the specified device is installed.
     * First program resolves if <code>m_dllName<code> and lcpkcs11.dll file
     * exist.
     * If so - check if the above files represent valid PKCS11 user libraries.
     * This is done by trying to open the ckCryptoki object with the specified
     * libraried. If ckCryptoki object can be instantiated and if the number
     * of slots retunred by the object is bigger than zero then user library is
     * properly installed on this machine to bre used with PKCS11 provider
     * implementation.
     *
     * @return : true is device indicated by <b>m_dllName</b> is installed,
     *           otherwise false is returned
     */
    public boolean isDeviceInstalled() {
        boolean bUserDllExists;
        boolean bPKCS11DllExists;
        boolean bSlotsOK = false;

        //Resolve if user and PKCS11 lib exists
        bUserDllExists = fileExists(m_dllName);
        // The platform maps the name, for example to lcpkcs11.dll on Windows and liblcpkcs11.so on
        // Linux. This temporary buffer is discarded, unlike m_dllName above, which fileExists may
        // rewrite to a full path.
        bPKCS11DllExists = fileExists(new StringBuffer(System.mapLibraryName("lcpkcs11")));

        //If both files exists check for slots
        if (bUserDllExists && bPKCS11DllExists) {
            try {
                LCPROVIDER_PKCS11.getInstance(false);
                //If ckCryptoki object not used then open it
                if (m_cryptoki == null) {
                    m_cryptoki = new ckCryptoki(m_dllName.toString(), true);
                }
                ReaderCapabilities rc = new ReaderCapabilities(m_cryptoki);
                int numslots = Integer.parseInt((String) rc.get("reader.slot.count"));

                //Check if slots retunred
                if (numslots > 0) {
                    bSlotsOK = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while loading the library or reading the slots counts as not
                // installed.
                return false;
            }
        }

        return (bUserDllExists && bPKCS11DllExists && bSlotsOK);
    }

    /**
     * Indicated is device ready for usage because
     * 1) User's driver library is properly installed
     * 2) Lcpkcs11 dll is properly installed
     * 3) Library is properly installed and token is ready in one of the slots,
     *    which means right now is proper PIN for that token.
     */
    public boolean isDeviceReady() {
        try {
            // The order of the && matters. getFirstSlotWithCard runs only after isDeviceInstalled
            // succeeded, and by then fileExists has resolved m_dllName to a full path that its own
            // File check can find. Both a thrown exception and no card give false.
            return (isDeviceInstalled() && getFirstSlotWithCard() > -1);
        } catch (Exception e) {
            logger.logApp(3, "isDeviceReady failed, proceeding.", e);
        }

        return false;
    }

    /**
     * Returns the dll name
     */
    public String getDllName() {
        return m_dllName.toString();
    }

    /**
     * Returns the opened <b>p11Session</b>
     */
    public p11Session getP11Session() {
        return m_p11Session;
    }

    /**
     * If user library is not opened then this methods returns
     * <b>ckCryptoki</b> object which uses name of user library (<b>m_dllName</b>)
     * and <code>true<code> as initialization constants.
     */
    public ckCryptoki getCryptoki() {
        // Prefers the ckCryptoki created by getFirstSlotWithCard or isDeviceInstalled, then the
        // session's own. Returns null when neither exists.
        return (m_cryptoki == null && m_p11Session != null) ? m_p11Session.getckCryptoki() : m_cryptoki;
    }

    /**
     * Resolves if device supports POS style registering PIN 
     * with <b>CKF_PROTECTED_AUTHENTICATION_PATH</b> flag on
     * token.
     * This flag could also be a confirmation if the device
     * contains pinpad for the PIN entry.
     */
    public boolean hasPinpad() throws DevMgrException {
        if (m_p11Session == null || m_p11Session.hasOpenSession() == false) {
            throw new DevMgrException("PKCS11DeviceManager must be opened prior getting token capabilities",
                    E_DEVICE_NOT_OPENED);

        }

        boolean bResult = false;
        TokenCapabilities tc = new TokenCapabilities(m_p11Session);
        String szFlag = "";
        int i = 0;
        // Flags are read as token.flags.0, .1 and so on until one is missing, so a gap in the
        // numbering ends the search.
        while (szFlag != null) {
            szFlag = tc.getProperty("token.flags." + i);

            if (szFlag != null
                    && szFlag.equals("CKF_PROTECTED_AUTHENTICATION_PATH")) {
                return true;
            }

            i++;
        }

        return bResult;
    }

    /**
     * Obtain the serialNumber of the token
     */
    public String getSerialNumber() throws DevMgrException {
        // Like hasPinpad, this requires an open session; getTokenFlags and hasUserFinalTry only
        // check that the session object exists.
        if (m_p11Session == null || m_p11Session.hasOpenSession() == false) {
            throw new DevMgrException("PKCS11DeviceManager must be opened prior getting token capabilities",
                    E_DEVICE_NOT_OPENED);

        }

        TokenCapabilities tc = new TokenCapabilities(m_p11Session);
        return (String) tc.get("token.serialnumber");
    }

    /**
     * Gets ckTokenFlags object for the token
     */
    public ckTokenFlags getTokenFlags() throws DevMgrException {
        if (m_p11Session == null) {
            throw new DevMgrException("PKCS11DeviceManager must be opened prior getting token capabilities",
                    E_DEVICE_NOT_OPENED);

        }

        try {
            return m_p11Session.getckToken().getTokenInfo().getFlags();
        } catch (ckException e) {
            throw new DevMgrException(e.getErrorMsg());
        }
    }

    /**
     * Checks if <code>CKF_USER_FINAL_TRY</code> flag is ON
     */
    public boolean hasUserFinalTry() throws DevMgrException {
        if (m_p11Session == null) {
            throw new DevMgrException("PKCS11DeviceManager must be opened prior getting token capabilities",
                    E_DEVICE_NOT_OPENED);

        }

        try {
            return m_p11Session.getckToken().getTokenInfo().getFlags().isFlag(0x00020000 /*CKF_USER_FINAL_TRY*/);
        } catch (ckException e) {
            throw new DevMgrException(e.getErrorMsg());
        }
    }

    /**
     * Checks if specified file name exist in the
     * file system. A name without a path is searched in the
     * com.ms.sysdir or java.library.path system properties;
     * if found, the buffer is prefixed with the found directory.
     *
     * @param fileName : file name to check
     */
    protected boolean fileExists(StringBuffer fileName) {
        //Null padding check
        if (fileName == null) {
            return false;
        }

        //Replace all "/" or "\" with 'File.separator'
        boolean bFullPath = false;
        // Separators are normalized in place first. After this, any '/' or '\' in the name is
        // File.separatorChar, and the name counts as a path below.
        for (int i = 0; i < fileName.length(); i++) {
            char ch = fileName.charAt(i);
            if ((ch == '\\') || (ch == '/')) {
                fileName.setCharAt(i, File.separatorChar);
            }
        }

        //Check if "\" exists in the file name
        if ((fileName.toString().indexOf('\\') >= 0) || (fileName.toString().indexOf('/') >= 0)) {
            bFullPath = true;
        }

        try {
            File file;

            //Check if full path
            if (bFullPath) {
                // A name with any separator, even a relative one such as drivers/p11.dll, is
                // checked as given and never searched for.
                file = new File(fileName.toString());
                return file.exists();
            }

            //Perform search
            String szToken = "";
            // com.ms.sysdir is used when set and non-empty; otherwise java.library.path is used.
            // The value is split on File.pathSeparator and tried in order, and the first directory
            // holding the file wins.
            String searchPath = System.getProperty("com.ms.sysdir");
            if ((searchPath == null) || ("".equals(searchPath))) {
                searchPath = System.getProperty("java.library.path");
            }

            if ((searchPath == null) || ("".equals(searchPath))) {
                return false;
            }

            StringTokenizer st = new StringTokenizer(searchPath,
                    File.pathSeparator);

            // For example, a search path of /opt/a:/opt/b with libp11.so only in /opt/b turns the
            // caller's buffer into /opt/b/libp11.so and returns true.
            do {
                if (!(st.hasMoreTokens())) {
                    //Search in path failed
                    return false;
                }

                //Get search token
                szToken = st.nextToken();

                //If file exist prepend its full path
                file = new File(szToken + File.separator + fileName.toString());
            } while (!file.exists());

            //File found, replace its name in the StringBuffer;
            fileName.insert(0, szToken + File.separator);

            //If token path separator differs from OS separator convert it.
            for (int i = 0; i < fileName.length(); i++) {
                char ch = fileName.charAt(i);
                if ((ch == '\\') || (ch == '/')) {
                    fileName.setCharAt(i, File.separatorChar);
                }
            }
            return true;
        } catch (Exception e) {
            // Errors such as a SecurityException while reading the properties are logged and
            // treated as not found.
            logger.logApp(3, "fileExists failed, proceeding.", e);
        }

        return false;
    }
}
