package com.mimedex.security.pkcs11;

import com.mimedex.security.device.Pkcs12Fixture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: a SoftHSM2 token that plays the smart card. It holds one RSA key and its self-signed certificate
 * with the same CKA_ID and CKA_LABEL (made with openssl, put on the token with pkcs11-tool), the certificate
 * public, the key private.
 * <p>
 * SoftHSM2 reads its configuration from the file named by the environment variable SOFTHSM2_CONF of the
 * process, which a running JVM cannot change: the test JVM gets it from surefire's environmentVariables
 * (target/softhsm/softhsm2.conf). This helper writes that file and a fresh token folder beside it, so it must
 * run before the module is first loaded in the JVM; later calls return the same token.
 */
public final class SoftHsmToken
{
    public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String TOKEN_LABEL = "lcpkcs11 test";
    public static final String PIN = "1234";
    public static final String KEY_LABEL = "Test Signer";

    private static File folder;

    private SoftHsmToken()
    {
    }

    /**
     * Makes the token once per JVM.
     * @return the folder of the token, which also holds the key and certificate as key.pem and cert.pem
     */
    public static synchronized File create() throws Exception
    {
        // Later calls return the first folder without rebuilding, because the module keeps the
        // configuration it read at load.
        if (folder != null)
            return folder;
        String conf = System.getenv("SOFTHSM2_CONF");
        if (conf == null)
            throw new IllegalStateException("SOFTHSM2_CONF is not set (surefire sets it to target/softhsm/softhsm2.conf)");
        // Every command runs in the configuration's folder, so key.pem and cert.pem land beside
        // softhsm2.conf and tokens.
        File dir = new File(conf).getAbsoluteFile().getParentFile();
        File tokens = new File(dir, "tokens");
        // Dropping any old token store means each JVM starts with exactly one key and one
        // certificate. A missing folder is fine here.
        delete(tokens);
        if (!tokens.mkdirs())
            throw new IOException("Cannot create " + tokens);
        // The file is written before any softhsm2-util or pkcs11-tool call, since these child
        // processes inherit SOFTHSM2_CONF and read it.
        Files.write(new File(conf).toPath(), ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\n"
                + "log.level = ERROR\nslots.removable = false\n").getBytes("UTF-8"));

        Pkcs12Fixture.run(dir, "softhsm2-util", "--init-token", "--free", "--label", TOKEN_LABEL, "--pin", PIN, "--so-pin", "12345678");
        Pkcs12Fixture.run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
                "-subj", "/CN=" + KEY_LABEL, "-days", "365");
        // The key is written first, then the certificate. Both get ID 01 and the same label so
        // that the two pair up.
        String[][] objects = { { "key.pem", "privkey" }, { "cert.pem", "cert" } };
        for (int i = 0; i < objects.length; i++)
        {
            Pkcs12Fixture.run(dir, "pkcs11-tool", "--module", MODULE, "--token-label", TOKEN_LABEL, "--login", "--pin", PIN,
                    "--write-object", objects[i][0], "--type", objects[i][1], "--id", "01", "--label", KEY_LABEL);
        }
        // The folder is set only after every step succeeded, so a failed run leaves it null and
        // the next call starts over.
        folder = dir;
        return folder;
    }

    /**
     * Deletes depth-first. listFiles returns null for a plain file or a missing path, and failed
     * deletions are ignored.
     */
    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
                delete(children[i]);
        }
        file.delete();
    }
}
