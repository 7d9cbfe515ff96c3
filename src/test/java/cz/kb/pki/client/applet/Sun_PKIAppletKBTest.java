/*
 * Exercises the applet's page-facing jobs on software keys. Before the tests run, openssl
 * generates three PKCS#12 files in a temporary folder, and one shared applet is started with
 * English texts. The tests list certificates, log in with passwords, sign synchronously,
 * asynchronously and in batches, digest data, locate the cipher key and open the file dialog.
 * Signed results are decoded from base64 and verified by openssl or PKCS7Parser, so the content
 * and signer are checked and not just that a result was returned. The static helpers startApplet,
 * b64, verified and poll are also imported by PKCS11JobsTest. The tests share the applet's login,
 * cipher and signature-mode state, so each test logs in for itself, and every test that changes
 * the mode ends in PKCS7 mode.
 */
package cz.kb.pki.client.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mimedex.apps.ivs.client.applet.AsyncResult;
import com.mimedex.apps.ivs.client.manager.ISignCallback;
import com.mimedex.apps.ivs.client.manager.PKIManager;
import com.mimedex.apps.ivs.client.resource.PKIManagerResource;
import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObjectIdentifier;
import com.mimedex.security.device.Pkcs12Fixture;
import com.mimedex.security.pkcs_7.DERUtils;
import com.mimedex.security.device.VirtualDevice;
import com.mimedex.security.pkcs_7.PKCS7Generator;
import com.mimedex.security.pkcs_7.PKCS7Parser;
import com.mimedex.security.pkcs_7.asn1.IssuerAndSerialNumber;
import com.mimedex.security.util.Base64Coder;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The applet's jobs, called as the page calls them on Sun_PKIAppletKB (needs a display: run under xvfb-run).
 */
public class Sun_PKIAppletKBTest
{
    /**
     * A class rule, so the folder lasts as long as the static files made in start() and is deleted
     * after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Sun_PKIAppletKB applet;
    /**
     * alice and bob sit directly in dir, while cipher sits in dir/cipher; this is why listing dir
     * finds two certificates.
     */
    static File dir, alice, bob, cipher;

    @BeforeClass
    public static void start() throws Exception
    {
        dir = tmp.newFolder("p12");
        // alice has digitalSignature and nonRepudiation, bob has only digitalSignature, and cipher
        // has alice's name but only keyEncipherment.
        alice = makeP12("alice", "digitalSignature,nonRepudiation", "");
        bob = makeP12("bob", "digitalSignature", "");
        cipher = makeP12("alice", "keyEncipherment", "cipher");
        // LOCALE "en" makes the messages English, and the assertions compare them word for word.
        applet = startApplet("LOCALE", "en", "DLG_STYLE", "kb", "DLG_TIMEOUT", "30", "LOADCAPI", "false", "TESTDEVICE", "false");
    }

    /** A self-signed certificate with the owner's e-mail and KB user id, in dir/sub/name.p12 (password 1234). */
    static File makeP12(String name, String keyUsage, String sub) throws Exception
    {
        // When sub is "", d is dir itself and mkdirs changes nothing.
        File d = new File(dir, sub);
        d.mkdirs();
        // Writes an unencrypted RSA-2048 key and a self-signed certificate valid for two days. The
        // certificate carries the given key usage, an e-mail subjectAltName and an extra IA5String
        // extension holding "UID-" followed by the name.
        Pkcs12Fixture.run(d, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key",
            "-out", name + ".pem", "-subj", "/CN=" + name + " tester/O=Test/C=CZ", "-days", "2",
            "-addext", "keyUsage=" + keyUsage, "-addext", "subjectAltName=email:" + name + "@example.cz",
            "-addext", "1.3.154.45317054.1.4.0=ASN1:IA5STRING:UID-" + name);
        // Packs the key and certificate into name.p12 under password 1234. The certificate is left
        // unencrypted, the key is protected with PBE-SHA1-3DES, and the MAC uses SHA-1.
        Pkcs12Fixture.run(d, "openssl", "pkcs12", "-export", "-certpbe", "NONE", "-keypbe", "PBE-SHA1-3DES",
            "-macalg", "sha1", "-inkey", name + ".key", "-in", name + ".pem", "-out", name + ".p12", "-passout", "pass:1234");
        // The key and PEM files are deleted so that only the .p12 stays in the folder the applet
        // lists.
        new File(d, name + ".key").delete();
        new File(d, name + ".pem").delete();
        return new File(d, name + ".p12");
    }

    /** Creates the applet with the applet tag's PARAMs (name, value, ...) and starts it, as the browser does. */
    static Sun_PKIAppletKB startApplet(String... params) throws Exception
    {
        // params are name/value pairs. An odd count throws ArrayIndexOutOfBoundsException on the
        // last name, and a repeated name keeps its last value.
        final Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2)
            map.put(params[i], params[i + 1]);
        // Both the document base and the code base point at "target", and the stub has no applet
        // context, as getAppletContext returns null.
        final URL base = new File("target").toURI().toURL();
        Sun_PKIAppletKB a = new Sun_PKIAppletKB();
        a.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return map.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // init and then start, in the order a browser calls them.
        a.init();
        a.start();
        return a;
    }

    static String b64(String text) throws Exception
    {
        // trim drops whitespace, such as line ends, from the encoded text; for example,
        // b64("hello") gives "aGVsbG8=".
        return new String(Base64Coder.encode(text.getBytes("UTF-8")), "ASCII").trim();
    }

    /** The content of a base64 PKCS#7 SignedData that openssl verifies (without checking the chain). */
    static String verified(String signedB64) throws Exception
    {
        // A null result fails here as an assertion rather than as an error while decoding.
        assertNotNull(signedB64);
        // The DER bytes go to a temporary file for "openssl cms -verify". -noverify skips the
        // chain check, and the content that openssl outputs is returned as UTF-8.
        File f = File.createTempFile("sig", ".der");
        f.deleteOnExit();
        Files.write(f.toPath(), Base64Coder.decode(signedB64.getBytes("ASCII")));
        return new String(Pkcs12Fixture.run(f.getParentFile(), "openssl", "cms", "-verify", "-inform", "DER", "-noverify",
            "-in", f.getPath()), "UTF-8");
    }

    /** Polls the result of an asynchronous job ("sign", "login" or "browse") until it has finished. */
    static AsyncResult poll(Sun_PKIAppletKB applet, String what) throws Exception
    {
        // Tries up to 100 times, 100 ms apart, which is about ten seconds. Any name other than
        // "sign" or "login" reads the browse result.
        for (int i = 0; i < 100; i++)
        {
            AsyncResult r = what.equals("sign") ? applet.getAsyncSignResult()
                : what.equals("login") ? applet.getAsyncLoginResult() : applet.getBrowseFileAsyncRes();
            if (r.isFinished())
                return r;
            Thread.sleep(100);
        }
        throw new AssertionError(what + " did not finish");
    }

    /**
     * Lists dir, then logs in the first entry (alice, as listsTheCertificatesOfAFolder shows) with
     * the error message as the failure text. It returns the list so that tests can compare
     * certificates.
     */
    static StructCertInfoList loginAlice()
    {
        StructCertInfoList list = applet.getPKCS12Certificates(dir.getPath(), false);
        assertTrue(applet.getErrorMessage(), applet.loginSigningPKCS12(list.get(0).getPKInfo(), "1234"));
        return list;
    }

    @Test
    public void startsWithAndWithoutParameters() throws Exception
    {
        assertTrue(applet.isAppletInitialized());
        Sun_PKIAppletKB plain = startApplet();
        assertTrue(plain.isAppletInitialized());
        assertTrue(plain.getAppletVersion().startsWith("shapp:7.1.1.0|ktpsp:"));
        assertTrue(plain.getAppletInfo().contains(plain.getAppletVersion()));
        assertTrue(plain.selfDiagnostics());
        applet.setLocale("en"); // the texts are one for all applets of the JVM: plain chose the default, cz
    }

    @Test
    public void givesTextsAndErrorsInTheLocale()
    {
        applet.setLocale("en");
        assertEquals("No smartcard inserted or reader is not available.", applet.getStringFromResource("applet.error.nocard"));
        // The applet gives null for an unknown key, while the resource itself returns the key
        // followed by its argument in brackets.
        assertNull(applet.getStringFromResource("no.such.key"));
        assertEquals("no.such.key (null)", PKIManagerResource.getInstance().getParamString("no.such.key", (Object) null));
        // A missing folder gives null and sets the message. Reading the message once clears it, so
        // the second read is empty.
        assertNull(applet.getPath(new File(dir, "missing").getPath()));
        assertEquals("Path to a folder not found.", applet.getErrorMessage());
        assertEquals("", applet.getErrorMessage());
    }

    @Test
    public void listsTheCertificatesOfAFolder() throws Exception
    {
        // getPath returns a folder unchanged, and for a file it returns the folder that holds the
        // file.
        assertEquals(dir.getPath(), applet.getPath(dir.getPath()));
        assertEquals(dir.getPath(), applet.getPath(alice.getPath()));
        StructCertInfoList list = applet.getPKCS12Certificates(dir.getPath(), false);
        // The listing does not enter the cipher subfolder, so it holds only alice (first) and bob
        // (second).
        assertEquals(2, list.size());
        assertEquals("alice tester", list.get(0).getCommonName());
        assertEquals(bob.getPath(), list.get(1).getPKInfo());
        assertEquals(dir.getPath(), new File(applet.getConfiguredPKCS12Root()).getPath());
        // The formatted line is exactly 40 characters long, starts with the common name and ends
        // with the notAfter text.
        String line = applet.formatCertInfo(list.get(0), 40);
        assertTrue(line, line.startsWith("alice tester (") && line.endsWith(list.get(0).getNotAfter()) && line.length() == 40);

        // After bob's file is logged in, getConfiguredCertIndex finds it at index 1.
        assertTrue(applet.loginSigningPKCS12(bob.getPath(), "1234"));
        assertEquals(1, applet.getConfiguredCertIndex(list));

        // An empty folder gives an empty list, while a missing folder gives null and a message
        // that names the path.
        assertEquals(0, applet.getPKCS12Certificates(tmp.newFolder("empty").getPath(), false).size());
        String missing = new File(dir, "missing").getPath();
        assertNull(applet.getPKCS12Certificates(missing, false));
        assertEquals("Can not list certificates in software keystore " + missing + ".", applet.getErrorMessage());
    }

    @Test
    public void logsInWithAPkcs12File()
    {
        // A wrong password fails twice: the first time it is checked by its message, the second by
        // error code 2. Neither attempt leaves a signing login.
        assertFalse(applet.loginSigningPKCS12(alice.getPath(), "wrong"));
        assertTrue(applet.getErrorMessage().startsWith("Failure to log in."));
        assertFalse(applet.loginSigningPKCS12(alice.getPath(), "wrong"));
        assertEquals(2, applet.getErrorCode());
        assertFalse(applet.isLoggedInSigning());

        assertTrue(applet.loginSigningPKCS12(alice.getPath(), "1234"));
        assertTrue(applet.isLoggedInSigning());
        // loginSigning with a file path also succeeds, and it replaces alice with bob as the
        // signing device.
        assertTrue(applet.loginSigning(bob.getPath(), "1234"));
        assertTrue(applet.locateSigningDevice().getCommonName().startsWith("bob"));
    }

    @Test
    public void signsDataAndChallengesThatVerify() throws Exception
    {
        assertTrue(applet.logout());
        assertTrue(applet.setSignatureMode("PKCS7"));
        // Signing with no login returns null and sets the login-info message.
        assertNull(applet.signDataBase64(b64("hello")));
        assertEquals("Internal: Could not create login info (signature failed).", applet.getErrorMessage());

        StructCertInfoList list = loginAlice();
        assertEquals("hello", verified(applet.signDataBase64(b64("hello"))));
        assertEquals("nonce123", verified(applet.signLoginChallenge(b64("nonce123"), null)));
        // An empty challenge makes the applet sign its own info text instead.
        assertEquals(applet.getAppletInfo(), verified(applet.signLoginChallenge("", null)));
        // A detached signature has no content, so PKCS7Parser checks it against the original bytes
        // and must report alice's certificate as the signer.
        byte[] detached = Base64Coder.decode(applet.signDetachedBase64(b64("hello")).getBytes("ASCII"));
        PKCS7Parser parser = new PKCS7Parser(new VirtualDevice(), "JCRYPTO");
        assertEquals(list.get(0).getBaseCertificate(),
            parser.getVerifiedDetachedMessage("hello".getBytes("UTF-8"), detached, false).getSignCert());
        // An unknown mode is refused, while PDF and PKCS7 are accepted.
        assertFalse(applet.setSignatureMode("WRONG"));
        assertTrue(applet.setSignatureMode("PDF"));
        assertTrue(applet.setSignatureMode("PKCS7"));
    }

    @Test
    public void signsADigestInPdfModeAlsoWhenOneSignatureIsForced() throws Exception
    {
        // The 15-byte prefix followed by the 20-byte SHA-1 of "hello" gives 35 bytes of
        // digestInfo. The resulting detached signature must verify against "hello" itself.
        byte[] prefix = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("hello".getBytes("UTF-8"));
        byte[] digestInfo = Arrays.copyOf(prefix, prefix.length + sha1.length);
        System.arraycopy(sha1, 0, digestInfo, prefix.length, sha1.length);
        // FORCE_ONE_SIGNATURE is a private static field, set here by reflection. The finally block
        // resets it and the mode, so later tests run as before.
        Field force = PKIManager.class.getDeclaredField("FORCE_ONE_SIGNATURE");
        force.setAccessible(true);
        force.set(null, Boolean.TRUE);
        try
        {
            StructCertInfoList list = loginAlice();
            assertTrue(applet.setSignatureMode("PDF"));
            String signed = applet.signDataBase64(new String(Base64Coder.encode(digestInfo), "ASCII"));
            assertNotNull(applet.getErrorMessage(), signed);
            // With one signature forced, the signing login is gone after that one signature.
            assertFalse(applet.isLoggedInSigning());
            assertEquals(list.get(0).getBaseCertificate(), new PKCS7Parser(new VirtualDevice(), "JCRYPTO")
                .getVerifiedDetachedMessage("hello".getBytes("UTF-8"), Base64Coder.decode(signed.getBytes("ASCII")), false).getSignCert());
        }
        finally
        {
            force.set(null, Boolean.FALSE);
            applet.setSignatureMode("PKCS7");
        }
    }

    @Test
    public void signsAsynchronouslyAndInBatches() throws Exception
    {
        loginAlice();
        assertTrue(applet.setSignatureMode("PKCS7"));
        // Each async job returns true at once, and poll then collects its single result.
        assertTrue(applet.signDataBase64Async(b64("async")));
        assertEquals("async", verified(poll(applet, "sign").getResult()));
        assertTrue(applet.signLoginChallengeAsync(b64("challenge"), null));
        assertEquals("challenge", verified(poll(applet, "sign").getResult()));

        assertTrue(applet.setSignatureMode("BATCHTRANS"));
        // In BATCHTRANS mode each call returns a placeholder, the base64 of "BATCH_" followed by
        // the queue index; signFinalAsync then signs both items in order.
        assertEquals(b64("BATCH_0"), applet.signDataBase64(b64("first")).trim());
        assertEquals(b64("BATCH_1"), applet.signDataBase64(b64("second")).trim());
        assertTrue(applet.signFinalAsync(""));
        String[] results = poll(applet, "sign").getResults();
        assertEquals(2, results.length);
        assertEquals("first", verified(results[0]));
        assertEquals("second", verified(results[1]));
        // Empties the batch queue once its results have been read.
        applet.clearSignTransCache();
        assertTrue(applet.setSignatureMode("PKCS7"));
    }

    @Test
    public void digestsAndLogsOut() throws Exception
    {
        // Only the last 20 bytes of the digest result are compared with the SHA-1 of the data; the
        // bytes before them are not checked.
        byte[] digested = Base64Coder.decode(applet.digestDataBase64(b64("hello")).getBytes("ASCII"));
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("hello".getBytes("UTF-8"));
        byte[] tail = new byte[sha1.length];
        System.arraycopy(digested, digested.length - sha1.length, tail, 0, sha1.length);
        assertArrayEquals(sha1, tail);

        loginAlice();
        assertTrue(applet.logoutSigning());
        assertFalse(applet.isLoggedInSigning());
        // logoutCipher returns true here although this test logged in no cipher key.
        assertTrue(applet.logoutCipher());
        assertTrue(applet.logout());
    }

    @Test
    public void logsInTheCipherKeyAndLocatesIt() throws Exception
    {
        // Without a cipher login, the applet reports that the cipher device must be located; the
        // PKCS#12 cipher login removes that need.
        assertTrue(applet.logoutCipher());
        assertFalse(applet.isLoggedInCipher());
        assertTrue(applet.needLocateCipherDevice());
        loginAlice();
        assertTrue(applet.loginCipherPKCS12(cipher.getPath(), "1234"));
        assertTrue(applet.isLoggedInCipher());
        assertFalse(applet.needLocateCipherDevice());
        assertTrue(applet.loginCipher(cipher.getPath(), "1234"));
        // The issuer and serial come from the certificate in the cipher subfolder. The last
        // listing is of dir, which lacks that file, yet locateCipherDevice must return the cipher
        // file.
        StructCertInfoList sub = applet.getPKCS12Certificates(cipher.getParent(), false);
        IssuerAndSerialNumber isn = DERUtils.getIssuerAndSN(sub.get(0).getBaseCertificate());
        applet.getPKCS12Certificates(dir.getPath(), false);
        StructCertInfo found = applet.locateCipherDevice(new IssuerAndSerialNumber[] { isn });
        assertNotNull(applet.getErrorMessage(), found);
        assertEquals(cipher.getPath(), found.getPKInfo());

        // A one-element array, so the anonymous callback can change the count held by a final
        // local.
        final int[] calls = new int[1];
        applet.setSignCallback(new ISignCallback()
        {
            public void setCustomAttributes(PKCS7Generator generator)
            {
                calls[0]++;
                // Adds the signed attribute 1.2.3.4.1 with value 1. The signature must still
                // verify, and the callback must have run exactly once.
                generator.addSignedAttribute(new DERObjectIdentifier("1.2.3.4.1"), new DERInteger(1));
            }
        });
        assertTrue(applet.setSignatureMode("PKCS7"));
        byte[] signed = applet.signDataBase64(b64("called")).getBytes("ASCII");
        assertEquals("called", new String(new PKCS7Parser(new VirtualDevice(), "JCRYPTO")
            .getVerifiedMessage(signed, true).getTBSData(), "UTF-8"));
        // Removed so that later signatures in other tests carry no extra attribute.
        applet.setSignCallback(null);
        assertEquals(1, calls[0]);
        assertTrue(applet.logoutCipher());
        assertFalse(applet.isLoggedInCipher());
    }

    @Test
    public void findsFilesAndOpensTheFileDialog() throws Exception
    {
        assertTrue(applet.testFileExists(alice.getPath()));
        assertFalse(applet.testFileExists(new File(dir, "missing.so").getPath()));

        // browseFileAsync returns at once. The loop then waits up to ten seconds for a showing
        // JDialog whose first content component is a JFileChooser.
        assertTrue(applet.browseFileAsync("p12|pfx", "Choose", dir.getPath(), false));
        JFileChooser chooser = null;
        for (int i = 0; chooser == null && i < 100; i++)
        {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)
                    chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
        }
        assertNotNull("no file dialog", chooser);
        // The chooser opens in the given folder. Cancelling it ends the job without an error and
        // with an empty result.
        assertEquals(dir.getPath(), chooser.getCurrentDirectory().getPath());
        chooser.cancelSelection();
        AsyncResult r = poll(applet, "browse");
        assertFalse(r.isError());
        assertEquals("", r.getResult());
    }
}
