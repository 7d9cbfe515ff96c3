/*
 * Runs the applet's Windows certificate store jobs against a folder holding one self-signed
 * PKCS#12 made with openssl. Each test sets capi.store.dir again before its calls, because the
 * other test points the property elsewhere and JUnit fixes no test order.
 */
package cz.kb.pki.client.applet;

import static cz.kb.pki.client.applet.Sun_PKIAppletKBTest.b64;
import static cz.kb.pki.client.applet.Sun_PKIAppletKBTest.startApplet;
import static cz.kb.pki.client.applet.Sun_PKIAppletKBTest.verified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.security.device.Pkcs12Fixture;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs on the Windows certificate store, whose stand-in (libCAPI2_JNI.so) keeps it as the folder of PKCS#12
 * files named by the system property capi.store.dir.
 */
public class CAPIJobsTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Sun_PKIAppletKB applet;
    static File store;

    @BeforeClass
    public static void start() throws Exception
    {
        store = tmp.newFolder("store");
        // -nodes leaves the key unencrypted, and the export below uses an empty password, the same
        // one the login passes.
        Pkcs12Fixture.run(store, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "k.pem",
            "-out", "c.pem", "-subj", "/CN=carol capi/O=Test Bank/C=CZ", "-days", "2");
        Pkcs12Fixture.run(store, "openssl", "pkcs12", "-export", "-in", "c.pem", "-inkey", "k.pem", "-passout", "pass:",
            "-out", "carol.p12");
        // Set before the applet starts, so the store is already reachable when LOADCAPI loads the
        // library.
        System.setProperty("capi.store.dir", store.getPath());
        applet = startApplet("LOCALE", "en", "LOADCAPI", "true", "TESTDEVICE", "false");
    }

    @Test
    public void listsTheStoreAndSignsWithItsKey() throws Exception
    {
        System.setProperty("capi.store.dir", store.getPath());
        StructCertInfoList list = applet.getCAPIRegisteredCertificates(false, false);
        assertEquals(applet.getErrorMessage(), 1, list.size());
        StructCertInfo info = list.get(0);
        // The certificate is self-signed, so the issuer is its own subject, listed from C down to
        // CN.
        assertEquals("C=CZ,O=Test Bank,CN=carol capi", info.getIssuerName());
        assertEquals("Software certificate store", info.getPKInfo());

        // The login key is issuer, "|" and then serial; serial 1 names no certificate, so login
        // fails with the store error.
        assertFalse(applet.loginSigningCAPI(info.getIssuerName() + "|1", ""));
        assertEquals("Failure to log in with the certificate from the Windows certificate store.", applet.getErrorMessage());
        assertTrue(applet.loginSigningCAPI(info.getIssuerName() + "|" + info.getSerialNumber(), ""));
        assertTrue(applet.setSignatureMode("PKCS7"));
        // b64 encodes the text, and verified checks the PKCS#7 signature and gives back the signed
        // content.
        assertEquals("hello", verified(applet.signDataBase64(b64("hello"))));
        assertTrue(applet.logout());
    }

    @Test
    public void anEmptyStoreIsAnEmptyListAndAMissingOneAnError() throws Exception
    {
        System.setProperty("capi.store.dir", tmp.newFolder("empty").getPath());
        assertEquals(0, applet.getCAPIRegisteredCertificates(false, false).size());
        System.setProperty("capi.store.dir", new File(store, "missing").getPath());
        // A missing folder gives null with an error, unlike an empty one, which gives an empty
        // list.
        assertNull(applet.getCAPIRegisteredCertificates(false, false));
        assertTrue(applet.getErrorMessage().startsWith("Cannot open the certificate store"));
    }
}
