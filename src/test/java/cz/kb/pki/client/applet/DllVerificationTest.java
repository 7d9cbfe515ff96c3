/*
 * Runs HashAndSizeDllVerifierImpl against the verification server, which is started as a separate
 * process with an allow list of NAME|SIZE|SHA1 lines. runPage starts the server, writes the two
 * properties files and a PKCS#11 config under a temporary home, then runs the page in a child JVM.
 * It feeds that JVM one call on stdin and returns everything it printed. The server is destroyed
 * in finally in every case. The middle test loads the verifier and the CAPI handler through a
 * fresh class loader instead, so that their static state is not shared with the test's own
 * classes.
 */
package cz.kb.pki.client.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mimedex.common.util.LUtils;
import com.mimedex.security.cryptoapi.CAPIHandler;
import com.mimedex.security.devicemgr.dllverifier.HashAndSizeDllVerifierImpl;
import com.mimedex.security.pkcs11.SoftHsmToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The applet with HashAndSizeDllVerifierImpl, which asks the verification server (stubs/server) before it loads
 * a native library: the page (examples/AppletPage.java) runs in its own JVM with both properties files on its
 * classpath.
 */
public class DllVerificationTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The path is absolute because it is handed to a child JVM as java.library.path, and its files
     * are listed for the allow list.
     */
    static final File NATIVE = new File("target/native").getAbsoluteFile();

    @BeforeClass
    public static void token() throws Exception
    {
        // The SoftHSM token must exist before any page lists certificates from
        // SoftHsmToken.MODULE.
        SoftHsmToken.create();
    }

    /** NAME|SIZE|SHA1 of a library, under its own name or the name the loader gives its temporary copy. */
    static String triple(File f, boolean copy) throws Exception
    {
        // For example, libCAPI2_JNI.so gives LIBCAPI2_JNI.SO as its own name and
        // LIBLIBCAPI2_JNI.SO.SO as its copy name, then its byte length and its SHA-1 in hex.
        byte[] data = LUtils.loadMessage(f.getPath());
        String name = f.getName().toUpperCase();
        return (copy ? "LIB" + name + ".SO" : name) + "|" + data.length + "|"
            + LUtils.toHexString(MessageDigest.getInstance("SHA-1").digest(data)) + "\n";
    }

    static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

    /** Starts the server that trusts the listed libraries; the first line it prints is its URL. */
    static Process server(File dir, String allowList) throws Exception
    {
        File list = new File(dir, "allow.txt");
        Files.write(list.toPath(), allowList.getBytes("US-ASCII"));
        // The server runs through the java launcher straight from its source file, reading the
        // allow list from the given path.
        return new ProcessBuilder(JAVA, "stubs/server/DllVerificationServer.java", list.getPath()).start();
    }

    /** Writes the verifier's properties with the server's URL into a new folder cp of dir, and gives it. */
    static File verifierProperties(File dir, Process server) throws Exception
    {
        // Blocks until the server prints its first line, which is its URL, so the properties never
        // point at a server that has not started.
        String url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        File cp = new File(dir, "cp");
        cp.mkdir();
        Files.write(new File(cp, "HashAndSizeDllVerifierImpl.properties").toPath(), ("verification.servlet.url=" + url + "\n").getBytes());
        return cp;
    }

    /** Runs the page with the verifier and a server that trusts the listed libraries; gives what the page printed. */
    static String runPage(String allowList, String calls) throws Exception
    {
        File dir = tmp.newFolder();
        Process server = server(dir, allowList);
        try
        {
            File cp = verifierProperties(dir, server);
            // The factory properties choose the hash-and-size verifier, and both files sit in cp,
            // which comes last on the page's classpath.
            Files.write(new File(cp, "DllVerifierFactory.properties").toPath(),
                "dll.verifier.implementation=com.mimedex.security.devicemgr.dllverifier.HashAndSizeDllVerifierImpl\n".getBytes());
            // user.home points into dir, so the page reads this PKCS#11 module setting and no real
            // user's config.
            File config = new File(dir, "home/kbpki/DefaultApp/PKIApplet.properties");
            config.getParentFile().mkdirs();
            Files.write(config.toPath(), ("pkcs11.dll=" + SoftHsmToken.MODULE + "\n").getBytes());

            Process page = new ProcessBuilder(JAVA, "-Djava.library.path=" + NATIVE, "-Duser.home=" + new File(dir, "home"),
                "-cp", "target/classes:target/lib/*:target/test-classes:" + cp, "examples/AppletPage.java",
                "LOCALE=en", "TESTDEVICE=false").redirectErrorStream(true).start();
            OutputStream in = page.getOutputStream();
            // Closing stdin after the calls lets the page reach end of input and exit; the Scanner
            // with \A then reads all of its output as one string.
            in.write(calls.getBytes("UTF-8"));
            in.close();
            return new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        }
        finally
        {
            server.destroy();
        }
    }

    @Test
    public void loadsTheTrustedLibrariesAndListsTheToken() throws Exception
    {
        // The module is listed under the name of the file it resolves to.
        StringBuilder list = new StringBuilder(triple(new File(SoftHsmToken.MODULE).getCanonicalFile(), false));
        for (File f : NATIVE.listFiles())
            list.append(triple(f, false)).append(triple(f, true));
        String out = runPage(list.toString(), "getPKCS11Certificates " + SoftHsmToken.MODULE + " -1 false\n");
        assertTrue(out, out.contains("The COPIED liblcpkcs11.so library successfully loaded."));
        // The token's one certificate shows as a list of 1.
        assertTrue(out, out.contains("  = list of 1"));
    }

    @Test
    public void approvesOnlyWhatTheServerTrusts() throws Exception
    {
        // Only libCIMNativeLib.so goes on the server's list; libCAPI2_JNI.so is the library it
        // must refuse.
        File dir = tmp.newFolder(), trusted = new File(NATIVE, "libCIMNativeLib.so"), added = new File(NATIVE, "libCAPI2_JNI.so");
        Process server = server(dir, triple(trusted, false));
        try
        {
            // the verifier and the CAPI handler in a class loader that finds the verifier's properties as the applet's does
            File props = verifierProperties(dir, server);
            Files.write(new File(props, "DllVerifierFactory.properties").toPath(),
                ("dll.verifier.implementation=" + HashAndSizeDllVerifierImpl.class.getName() + "\n").getBytes());
            // A null parent makes this loader define the classes again from target/classes, with
            // props first, so the verifier finds its properties and CAPIHandler's static flag
            // starts fresh.
            ClassLoader loader = new URLClassLoader(new URL[] { props.toURI().toURL(), new File("target/classes").toURI().toURL() }, null);
            Class<?> c = loader.loadClass(HashAndSizeDllVerifierImpl.class.getName());
            Constructor<?> init = c.getDeclaredConstructor();
            // The constructor is not public, so it is opened through reflection.
            init.setAccessible(true);
            Object verifier = init.newInstance();
            Method isVerified = c.getMethod("isDllVerified", String.class, boolean.class);
            c.getMethod("setDllNames", String[].class).invoke(verifier, (Object) new String[] { trusted.getPath() });
            // Verification runs against the server for the names set so far.
            c.getMethod("performVerification").invoke(verifier);
            assertTrue((Boolean) isVerified.invoke(verifier, trusted.getPath(), true));
            c.getMethod("addDllName", String.class).invoke(verifier, added.getPath());
            // A name added after verification is not approved, even though its file exists.
            assertFalse((Boolean) isVerified.invoke(verifier, added.getPath(), true));

            c.getMethod("addDllName", String.class, String.class).invoke(verifier, "CIMNativeLib.so", "cim");
            Object[] infos = (Object[]) c.getMethod("getDllVerificationInfos").invoke(verifier);
            // setDllNames, addDllName and this call added three names in all, so the third info,
            // at index 2, carries the name "cim".
            assertEquals("cim", infos[2].getClass().getMethod("getName").invoke(infos[2])); // the third name added

            // a library the verifier refuses is not loaded, and the handler tries again next time
            Class<?> handler = loader.loadClass(CAPIHandler.class.getName());
            Object capi = handler.getMethod("getInstance", boolean.class, boolean.class).invoke(null, false, false);
            handler.getMethod("loadJNILibrary", String.class, String.class).invoke(capi, added.getPath(), dir.getPath());
            // The refused library leaves the static bDllLibLoaded false, so a later call tries the
            // load again.
            assertFalse(handler.getField("bDllLibLoaded").getBoolean(null));
        }
        finally
        {
            server.destroy();
        }
    }

    @Test
    public void refusesALibraryOffTheList() throws Exception
    {
        StringBuilder list = new StringBuilder(triple(new File(SoftHsmToken.MODULE).getCanonicalFile(), false));
        // Every library except liblcpkcs11.so is trusted, so only that one is refused.
        for (File f : NATIVE.listFiles())
            if (!f.getName().equals("liblcpkcs11.so"))
                list.append(triple(f, false)).append(triple(f, true));
        String out = runPage(list.toString(), "getPKCS11Certificates " + SoftHsmToken.MODULE + " -1 false\n");
        assertTrue(out, out.contains("WARNING - Failed to initialize the liblcpkcs11.so library."));
        // Without that library, listing gives null and the smart card error message.
        assertTrue(out, out.contains("  = null\n  getErrorMessage() = There was problem access the smardcard."));
    }
}
