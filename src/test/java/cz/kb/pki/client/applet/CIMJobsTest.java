/*
 * Checks the applet's station identification and protected-mode status through the native CIM
 * library. Both the synchronous and the asynchronous station ID are decrypted as the bank's server
 * would decrypt them, then compared with the plain station ID that the wrapper reads straight from
 * the library. Other tests cover a null cimmanager, a local library file that fails to load, and
 * the wrapper's command-line main.
 */
package cz.kb.pki.client.applet;

import static cz.kb.pki.client.applet.Sun_PKIAppletKBTest.startApplet;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimedex.apps.ivs.client.applet.AsyncResult;
import com.mimedex.security.devicemgr.dllloader.DllLoader;
import com.mimedex.security.devicemgr.dllloader.PathDllLoader;
import com.mimedex.security.util.Base64Coder;
import com.mimedex.security.util.StationIdentUtils;

import cz.kb.ivs.common.CIMConst;
import cz.kb.pki.client.nativ.CIMNativeLibraryWrapperKB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Station identification and the protected-mode status, with the CIMNativeLib stand-in that the applet fetches
 * from CIMApplet.properties' library.url into ~/kbpki/nativLib at start.
 */
public class CIMJobsTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Sun_PKIAppletKB applet;

    @BeforeClass
    public static void start() throws Exception
    {
        // One applet serves all tests in the class, since its start fetches and loads the native
        // library.
        applet = startApplet("LOCALE", "en", "TESTDEVICE", "false");
    }

    /** Decrypts a station ID as the bank's server does, with the key made from the session id. */
    static StationIdentUtils.StationIdentRetStruct decrypt(String b64, String sessId) throws Exception
    {
        StationIdentUtils u = StationIdentUtils.getInstance();
        // The key comes from the session id together with SH_KEY_SEGMENT, so a station ID decrypts
        // only with the session id that was passed to getStationID.
        return u.decryptStationIDHash(u.prepareCryptoKey(sessId, CIMConst.SH_KEY_SEGMENT), Base64Coder.decode(b64.getBytes("ASCII")));
    }

    static void assertStationId(StationIdentUtils.StationIdentRetStruct id, int nonce, int[] jsStatus) throws Exception
    {
        // The plain station ID is ";"-separated; its first field must be the library info carried
        // in the encrypted form, and its hash must equal the carried hash.
        String plain = CIMNativeLibraryWrapperKB.getInstance().getStationIDPlain();
        assertEquals(nonce, id.getNonce());
        assertEquals("H", id.getType());
        assertEquals(plain.split(";")[0], id.getNativeLibInfo());
        assertArrayEquals(StationIdentUtils.getInstance().createStationIdHash(plain), id.getStationIdHash());
        int[] jvm = id.getTestStatJVM();
        // Each element of the JSON array passed in yields one trailing status entry, for example
        // "a" gives 1 and "" gives 0.
        assertArrayEquals(jsStatus, Arrays.copyOfRange(jvm, jvm.length - jsStatus.length, jvm.length));
    }

    @Test
    public void givesTheEncryptedStationId() throws Exception
    {
        String id = applet.getStationID("12345", "S1", "[\"a\",\"\"]");
        assertStationId(decrypt(id, "S1"), 12345, new int[] { 1, 0 });
        // Malformed JSON gives an empty string rather than an ID.
        assertEquals("", applet.getStationID("12345", "S1", "[not json"));
    }

    @Test
    public void givesTheStationIdAsynchronously() throws Exception
    {
        assertTrue(applet.getStationIDAsync("777", "S2", "[\"x\"]"));
        AsyncResult r = applet.getStationIDAsyncRes();
        // Polls up to 100 times with 100 ms between tries, about ten seconds, and then asserts on
        // whatever result is there.
        for (int i = 0; !r.isFinished() && i < 100; i++, Thread.sleep(100))
            r = applet.getStationIDAsyncRes();
        assertStationId(decrypt(r.getResult(), "S2"), 777, new int[] { 1 });
    }

    @Test
    public void computesTheProtectedModeAndZoneStatus() throws Exception
    {
        // the stand-in: no protected mode, and the bank's site is in the Internet zone, not among trusted sites
        assertEquals(CIMNativeLibraryWrapperKB.STATUS_TRUSTED_NOOK, applet.getProtectedModeAndZoneStatus());
        Sun_PKIAppletKB withoutCIM = startApplet("LOCALE", "en", "TESTDEVICE", "false");
        // The applet is new, so clearing its field leaves the shared applet untouched.
        withoutCIM.cimmanager = null; // as init leaves it when CIM cannot be set up
        assertEquals(-1, withoutCIM.getProtectedModeAndZoneStatus());
    }

    @Test
    public void aLocalLibraryThatDoesNotLoadIsAFailedLoad() throws Exception
    {
        // as a broken libCIMNativeLib.so in ~/kbpki/nativLib, which loadCIMLibrary then replaces from library.url
        File local = tmp.newFolder("local");
        // System.mapLibraryName gives the platform's file name, such as libBroken.so on Linux, so
        // the loader finds the file and fails only when it loads it.
        Files.write(new File(local, System.mapLibraryName("Broken")).toPath(), "not a library".getBytes("US-ASCII"));
        DllLoader loader = new PathDllLoader(tmp.newFolder("temp").getPath(), local.getPath());
        assertEquals(DllLoader.RESULT_LOAD_FAILED, loader.loadDll("Broken"));
    }

    @Test
    public void theToolPrintsStatusStationAndVersion() throws Exception
    {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Gives main one line of input, so a read from System.in gets a newline instead of waiting
        // on the console.
        System.setIn(new ByteArrayInputStream("\n".getBytes()));
        System.setOut(new PrintStream(buf, true));
        try
        {
            CIMNativeLibraryWrapperKB.main(new String[0]);
        }
        finally
        {
            System.setIn(in);
            System.setOut(out);
        }
        String text = buf.toString();
        // The expected strings match the tool's output letter for letter, including its spelling.
        assertTrue(text, text.contains("Stautus is 3\n"));
        assertTrue(text, text.contains("\nCIMNativeLib stand-in 1.0;"));
        assertTrue(text, text.contains("versionInfo = CIMNativeLib stand-in 1.0"));
    }
}
