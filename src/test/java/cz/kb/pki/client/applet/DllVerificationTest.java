package cz.kb.pki.client.applet;

import static org.junit.Assert.assertTrue;

import com.mimedex.common.util.LUtils;
import com.mimedex.security.pkcs11.SoftHsmToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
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

    static final File NATIVE = new File("target/native").getAbsoluteFile();

    @BeforeClass
    public static void token() throws Exception
    {
        SoftHsmToken.create();
    }

    /** NAME|SIZE|SHA1 of a library, under its own name or the name the loader gives its temporary copy. */
    static String triple(File f, boolean copy) throws Exception
    {
        byte[] data = LUtils.loadMessage(f.getPath());
        String name = f.getName().toUpperCase();
        return (copy ? "LIB" + name + ".SO" : name) + "|" + data.length + "|"
            + LUtils.toHexString(MessageDigest.getInstance("SHA-1").digest(data)) + "\n";
    }

    /** Runs the page with the verifier and a server that trusts the listed libraries; gives what the page printed. */
    static String runPage(String allowList, String calls) throws Exception
    {
        File dir = tmp.newFolder();
        File list = new File(dir, "allow.txt");
        Files.write(list.toPath(), allowList.getBytes("US-ASCII"));
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process server = new ProcessBuilder(java, "stubs/server/DllVerificationServer.java", list.getPath()).start();
        try
        {
            String url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            File cp = new File(dir, "cp");
            cp.mkdir();
            Files.write(new File(cp, "DllVerifierFactory.properties").toPath(),
                "dll.verifier.implementation=com.mimedex.security.devicemgr.dllverifier.HashAndSizeDllVerifierImpl\n".getBytes());
            Files.write(new File(cp, "HashAndSizeDllVerifierImpl.properties").toPath(), ("verification.servlet.url=" + url + "\n").getBytes());
            File config = new File(dir, "home/kbpki/DefaultApp/PKIApplet.properties");
            config.getParentFile().mkdirs();
            Files.write(config.toPath(), ("pkcs11.dll=" + SoftHsmToken.MODULE + "\n").getBytes());

            Process page = new ProcessBuilder(java, "-Djava.library.path=" + NATIVE, "-Duser.home=" + new File(dir, "home"),
                "-cp", "target/classes:target/lib/*:target/test-classes:" + cp, "examples/AppletPage.java",
                "LOCALE=en", "TESTDEVICE=false").redirectErrorStream(true).start();
            OutputStream in = page.getOutputStream();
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
        StringBuilder list = new StringBuilder(triple(new File(SoftHsmToken.MODULE).getCanonicalFile(), false));
        for (File f : NATIVE.listFiles())
            list.append(triple(f, false)).append(triple(f, true));
        String out = runPage(list.toString(), "getPKCS11Certificates " + SoftHsmToken.MODULE + " -1 false\n");
        assertTrue(out, out.contains("The COPIED liblcpkcs11.so library successfully loaded."));
        assertTrue(out, out.contains("  = list of 1"));
    }

    @Test
    public void refusesALibraryOffTheList() throws Exception
    {
        StringBuilder list = new StringBuilder(triple(new File(SoftHsmToken.MODULE).getCanonicalFile(), false));
        for (File f : NATIVE.listFiles())
            if (!f.getName().equals("liblcpkcs11.so"))
                list.append(triple(f, false)).append(triple(f, true));
        String out = runPage(list.toString(), "getPKCS11Certificates " + SoftHsmToken.MODULE + " -1 false\n");
        assertTrue(out, out.contains("WARNING - Failed to initialize the liblcpkcs11.so library."));
        assertTrue(out, out.contains("  = null\n  getErrorMessage() = There was problem access the smardcard."));
    }
}
