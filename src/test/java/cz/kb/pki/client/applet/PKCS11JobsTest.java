/*
 * Drives the applet's smart-card jobs against a SoftHSM2 token that is created once, before one
 * shared applet starts with the English locale. Most tests first list the token's certificates
 * through listAndGetLabel, which requires exactly one certificate and returns its label; the login
 * and signing calls then reuse that label. openssl checks signed output through the helpers
 * imported from Sun_PKIAppletKBTest. The tests share the applet's login state and signature mode,
 * so each test that logs in ends by logging out, and batch mode is switched back to PKCS7.
 */
package cz.kb.pki.client.applet;

import static cz.kb.pki.client.applet.Sun_PKIAppletKBTest.b64;
import static cz.kb.pki.client.applet.Sun_PKIAppletKBTest.poll;
import static cz.kb.pki.client.applet.Sun_PKIAppletKBTest.startApplet;
import static cz.kb.pki.client.applet.Sun_PKIAppletKBTest.verified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mimedex.apps.ivs.client.applet.AsyncResult;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.common.util.LUtils;
import com.mimedex.security.device.PKCS11AnyJCEDevice;
import com.mimedex.security.device.PKCS11Device;
import com.mimedex.security.devicemgr.DevMgrException;
import com.mimedex.security.devicemgr.PKCS11DeviceManager;
import com.mimedex.security.pkcs11.SoftHsmToken;
import com.mimedex.security.pkcs11.provider.p11Session;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The smart-card jobs on Sun_PKIAppletKB, with a SoftHSM2 token as the card and liblcpkcs11.so (stubs/native).
 */
public class PKCS11JobsTest
{
    /**
     * The PKCS#11 module passed to the applet's jobs; reportsTheCardAndTheModule also hashes the
     * bytes of this file.
     */
    static final String MODULE = SoftHsmToken.MODULE;
    /**
     * One applet for all tests, so its login and signature mode carry over from one test to the
     * next.
     */
    static Sun_PKIAppletKB applet;

    @BeforeClass
    public static void start() throws Exception
    {
        // The token is created before startApplet, so it exists by the time the applet starts.
        SoftHsmToken.create();
        applet = startApplet("LOCALE", "en", "TESTDEVICE", "false");
    }

    /**
     * Lists the certificates of MODULE with slot "-1" and returns the PKInfo of the only one
     * found, which listsTheCertificatesOnTheToken checks is the key label. The applet's error
     * message is the assertion text, so a failed listing shows why it failed.
     */
    static String listAndGetLabel()
    {
        StructCertInfoList list = applet.getPKCS11Certificates(MODULE, "-1", false);
        assertEquals(applet.getErrorMessage(), 1, list.size());
        return list.get(0).getPKInfo();
    }

    @Test
    public void listsTheCertificatesOnTheToken()
    {
        assertEquals(SoftHsmToken.KEY_LABEL, listAndGetLabel());
        assertEquals(0, applet.getSmartCardSlot()); // SoftHSM2's second, uninitialised token is no card
        assertEquals(MODULE, applet.getConfiguredPKCS11DLL());
        // The configured slot comes back as the string "0", while getSmartCardSlot gives the int
        // 0.
        assertEquals("0", applet.getConfiguredPKCS11Slot());
    }

    @Test
    public void findsTheCardAfterAListingThatFoundNone()
    {
        String opensc = null; // OpenSC's module, which finds no card without a reader
        // Looks in each entry directly under /usr/lib; the last match wins, and opensc stays null
        // if there is none.
        for (File dir : new File("/usr/lib").listFiles())
            if (new File(dir, "opensc-pkcs11.so").isFile())
                opensc = new File(dir, "opensc-pkcs11.so").getPath();
        assertTrue(applet.logout());
        // A listing that finds no card returns null rather than an empty list and sets the no-card
        // message; the next listing of MODULE must still find the card.
        assertNull(applet.getPKCS11Certificates(opensc, "-1", false));
        assertEquals("No smartcard inserted or reader is not available.", applet.getErrorMessage());
        assertEquals(SoftHsmToken.KEY_LABEL, listAndGetLabel());
    }

    @Test
    public void logsInWithThePinAndSigns() throws Exception
    {
        String label = listAndGetLabel();
        // The wrong PIN is tried twice: the first attempt is checked by its message, the second by
        // the token's return value, which the applet gives as its error code.
        assertFalse(applet.loginSigningPKCS11(label, MODULE, "0", "9999"));
        assertEquals("Entered PIN is not valid, try again.", applet.getErrorMessage());
        assertFalse(applet.loginSigningPKCS11(label, MODULE, "0", "9999"));
        assertEquals(160, applet.getErrorCode()); // CKR_PIN_INCORRECT

        // With the correct PIN, PKCS7 mode yields SignedData whose content openssl recovers; the
        // cipher login uses the same label and PIN.
        assertTrue(applet.loginSigningPKCS11(label, MODULE, "0", SoftHsmToken.PIN));
        assertTrue(applet.setSignatureMode("PKCS7"));
        assertEquals("hello", verified(applet.signDataBase64(b64("hello"))));
        assertEquals("nonce123", verified(applet.signLoginChallenge(b64("nonce123"), null)));
        assertTrue(applet.loginCipherPKCS11(label, MODULE, "0", SoftHsmToken.PIN));
        assertTrue(applet.logout());
        assertFalse(applet.isLoggedInSigning());
    }

    @Test
    public void logsInWithTheConfiguredModuleAndSignsABatch() throws Exception
    {
        listAndGetLabel();
        // The PIN-only login passes no module or slot, so it relies on the listing just before,
        // after which the applet reports MODULE and slot "0" as configured.
        assertTrue(applet.loginSigningPKCS11(SoftHsmToken.PIN));
        assertTrue(applet.logout());

        // The async login returns at once; poll waits for the "login" result, after which a
        // signing login must exist.
        assertTrue(applet.loginSigningPKCS11Async(SoftHsmToken.PIN));
        AsyncResult login = poll(applet, "login");
        assertFalse(login.isError());
        assertTrue(applet.isLoggedInSigning());

        // In BATCHTRANS mode, signDataBase64 only queues the data; signFinalAsync signs the queue,
        // and the results come back in queue order.
        assertTrue(applet.setSignatureMode("BATCHTRANS"));
        applet.signDataBase64(b64("first"));
        applet.signDataBase64(b64("second"));
        assertTrue(applet.signFinalAsync(""));
        String[] results = poll(applet, "sign").getResults();
        assertEquals("first", verified(results[0]));
        assertEquals("second", verified(results[1]));
        assertTrue(applet.setSignatureMode("PKCS7"));
        assertTrue(applet.logout());
    }

    @Test
    public void opensAgainAndSignsAgainAfterTheTokenDroppedTheSession() throws Exception
    {
        // the token closes the session under the manager, as when the card is pulled out
        PKCS11DeviceManager manager = new PKCS11DeviceManager(MODULE);
        // Opens slot 0 with the PIN and then closes the underlying session directly, so the
        // manager holds a session the token has dropped.
        manager.open(0, SoftHsmToken.PIN);
        manager.getP11Session().getckSession().close();
        try
        {
            // Closing over the dropped session may throw DevMgrException, which is accepted; the
            // real check is that open(0) without a PIN works again and lists the one certificate.
            manager.close();
        }
        catch (DevMgrException expected)
        {
        }
        manager.open(0);
        assertEquals(1, manager.listCertificates().length);
        manager.close();

        // and under a device found by its label, as PKIManager.loginSigningPKCS11 finds it: signing reconnects
        PKCS11Device device = new PKCS11AnyJCEDevice();
        device.setSecurityProvider("JCRYPTO");
        // Finds the key by its label on slot 0, then reads the private m_session field by
        // reflection and closes that session under the device.
        device.setVaultInfoByLabel(MODULE, SoftHsmToken.PIN, 0, SoftHsmToken.KEY_LABEL);
        Field session = PKCS11Device.class.getDeclaredField("m_session");
        session.setAccessible(true);
        ((p11Session) session.get(device)).getckSession().close();
        // signData has to reconnect by itself; the test expects a 256-byte signature.
        assertEquals(256, device.signData(b64("hello").getBytes("ASCII"), PKCS11Device.SHAWITHRSA_OID).length);
        device.close();
    }

    @Test
    public void reportsTheCardAndTheModule() throws Exception
    {
        listAndGetLabel();
        assertTrue(applet.isSomeCardPresent());
        assertFalse(applet.hasPinpad());
        assertEquals("0", applet.getCardBlockedInfo_0());
        // The version must be two dot-separated numbers, for example "2.15".
        assertTrue(applet.getCryptoplusVersion().matches("\\d+\\.\\d+"));
        // getCPHash must equal the SHA-256 of the module file's bytes, written in hex as
        // LUtils.toHexString writes it.
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(LUtils.loadMessage(MODULE));
        assertEquals(LUtils.toHexString(sha256), applet.getCPHash());
        assertTrue(applet.logout()); // saves pkcs11.dll for the next start

        // A second applet started with TESTDEVICE "true" must report the device as installed.
        // Starting it changes the JVM-wide texts, so English is set again on the shared applet.
        assertTrue(startApplet("TESTDEVICE", "true").isDeviceInstalled_0());
        applet.setLocale("en");
    }
}
