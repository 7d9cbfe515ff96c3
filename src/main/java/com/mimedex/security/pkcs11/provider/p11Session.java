package com.mimedex.security.pkcs11.provider;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.pkcs11.ckCore.ckCryptoki;
import com.mimedex.security.pkcs11.ckCore.ckSession;
import com.mimedex.security.pkcs11.ckCore.ckToken;
import com.mimedex.security.pkcs11.ckCore.ckTokenMechanisms;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;
import com.mimedex.security.pkcs11.provider.dataprovider.CertificateProvider;
import com.mimedex.security.pkcs11.provider.dataprovider.KeyProvider;
import com.mimedex.security.pkcs11.query.ckFlags;
import com.mimedex.security.pkcs11.query.ckSessionFlags;

/**
 * A session on the token in one slot of a Cryptoki library. The slot is given by its index in the
 * list of all slots (C_GetSlotList(FALSE)); the PKCS#11 session is opened by openSession().
 */
public class p11Session {
    private static final LLogger logger = LLoggerFactory.getLogger(p11Session.class);

    // CKF_TOKEN_INITIALIZED of the token flags
    private static final int CKF_TOKEN_INITIALIZED = 0x400;

    private String m_driverDLL;
    private ckCryptoki m_cryptoki;
    private ckToken m_token;
    private ckSession m_session = null;
    private boolean m_bLoggedIn = false;

    /**
     * Loads and initialises the Cryptoki library and takes the token in the slot with the given index.
     *
     * @throws p11Exception if the library cannot be used or the token is not initialised
     * @throws ArrayIndexOutOfBoundsException if there is no slot with that index
     */
    public p11Session(String dll, int slot) throws p11Exception {
        m_driverDLL = dll;
        try {
            m_cryptoki = new ckCryptoki(dll, true);
        } catch (ckException e) {
            throw new p11Exception(e);
        }
        try {
            init(slot);
        } catch (RuntimeException e) {
            release();
            throw e;
        } catch (p11Exception e) {
            release();
            throw e;
        }
    }

    /**
     * Takes the token in the slot with the given index of an initialised Cryptoki library.
     */
    public p11Session(ckCryptoki cryptoki, int slot) throws p11Exception {
        m_driverDLL = "unknown";
        m_cryptoki = cryptoki;
        init(slot);
    }

    private void init(int slot) throws p11Exception {
        try {
            m_token = m_cryptoki.getSlots(false)[slot].getToken();
            // a token that was never initialised (e.g. SoftHSM's spare token) holds nothing to use
            if (!m_token.getTokenInfo().getFlags().isFlag(CKF_TOKEN_INITIALIZED)) {
                throw new p11Exception("The token in slot " + slot + " is not initialized.");
            }
        } catch (ckException e) {
            throw new p11Exception(e);
        }
    }

    // finalizes and unloads the library this session loaded itself
    private void release() {
        try {
            m_cryptoki.Finalize();
        } catch (ckException e) {
            logger.logApp(4, "Finalize failed, proceeding.", e);
        }
        m_cryptoki.Unload();
    }

    public ckCryptoki getckCryptoki() {
        return m_cryptoki;
    }

    public ckToken getckToken() {
        return m_token;
    }

    /**
     * Returns the open PKCS#11 session, null if none is open.
     */
    public ckSession getckSession() {
        return m_session;
    }

    public String getDriverDLL() {
        return m_driverDLL;
    }

    /**
     * Returns the mechanisms the token supports.
     */
    public ckTokenMechanisms getMechanismInfo() {
        return m_token.getMechanisms();
    }

    /**
     * Opens a read/write session on the token, unless one is open already.
     */
    public void openSession() throws p11Exception {
        if (m_session != null) {
            return;
        }
        try {
            m_session = m_token.openSession(new ckSessionFlags(ckFlags.CKF_SERIAL_SESSION | ckFlags.CKF_RW_SESSION));
        } catch (ckException e) {
            throw new p11Exception(e);
        }
    }

    /**
     * Closes the open session; does nothing if no session is open.
     */
    public void closeSession() throws p11Exception {
        if (m_session == null) {
            return;
        }
        try {
            m_session.close();
        } catch (ckException e) {
            throw new p11Exception(e);
        } finally {
            m_session = null;
            m_bLoggedIn = false;
        }
    }

    public boolean hasOpenSession() {
        return m_session != null;
    }

    /**
     * Logs in to the token.
     *
     * @param pin the PIN; empty when the reader has its own PIN pad (protected authentication path)
     * @param securityOfficer true to log in as the security officer, false as the user
     * @throws p11Exception carrying the CKR_xxx code of the failure
     */
    public void login(String pin, boolean securityOfficer) throws p11Exception {
        try {
            openedSession().login(securityOfficer ? ckSession.CKU_SO : ckSession.CKU_USER, pin);
        } catch (ckException e) {
            throw new p11Exception(e);
        }
        m_bLoggedIn = true;
    }

    public void logout() throws p11Exception {
        try {
            openedSession().logout();
        } catch (ckException e) {
            throw new p11Exception(e);
        }
        m_bLoggedIn = false;
    }

    public boolean isLoggedIn() {
        return m_bLoggedIn;
    }

    public CertificateProvider getCertificateProvider() throws p11Exception {
        return new CertificateProvider(openedSession());
    }

    public KeyProvider getKeyProvider() throws p11Exception {
        return new KeyProvider(openedSession(), this);
    }

    private ckSession openedSession() throws p11Exception {
        if (m_session == null) {
            throw new p11Exception("No session is open on the token.");
        }
        return m_session;
    }

    // The CryptoPlus PIN dialog settings below have no call in the PKCS#11 interface (NativeCryptoki),
    // so there is nothing to hand them to.

    public void setConfirmPIN(boolean confirmPIN) {
        logger.logApp(1, "setConfirmPIN(" + confirmPIN + ") ignored: not a PKCS#11 setting.", null);
    }

    public void setLocale(String locale) {
        logger.logApp(1, "setLocale(" + locale + ") ignored: not a PKCS#11 setting.", null);
    }

    public void setDlgStyle(String dlgStyle) {
        logger.logApp(1, "setDlgStyle(" + dlgStyle + ") ignored: not a PKCS#11 setting.", null);
    }

    public void setDlgTimeout(int dlgTimeout) {
        logger.logApp(1, "setDlgTimeout(" + dlgTimeout + ") ignored: not a PKCS#11 setting.", null);
    }
}
