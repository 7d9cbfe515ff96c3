package com.mimedex.security.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Makes test PKCS#12 files with openssl: a user key and certificate issued by a self-signed CA, stored in the
 * form the PKCS#12 listing reads (unencrypted certificate bags, each with attributes, and a SHA-1 MAC).
 */
public final class Pkcs12Fixture
{
    /**
     * Static helpers only; never instantiated.
     */
    private Pkcs12Fixture()
    {
    }

    /**
     * Writes ca.pem, user.key and certs/user.p12 (user certificate, CA certificate and user key) under dir.
     * @return the PKCS#12 file
     */
    public static File make(File dir, String password) throws Exception
    {
        new File(dir, "certs").mkdirs();
        // The CA comes first because the user certificate below is signed with its ca.pem and
        // ca.key through -CA and -CAkey.
        run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
            "-subj", "/CN=Test CA", "-days", "2");
        run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "user.key", "-out", "user.pem",
            "-subj", "/CN=Test User", "-days", "2", "-CA", "ca.pem", "-CAkey", "ca.key",
            "-addext", "keyUsage=critical,digitalSignature,nonRepudiation", "-addext", "basicConstraints=CA:FALSE");
        // -certpbe NONE leaves the certificate bags unencrypted and -macalg sha1 gives the SHA-1
        // MAC the listing reads; only the key bag is encrypted, with PBE-SHA1-3DES.
        run(dir, "openssl", "pkcs12", "-export", "-certpbe", "NONE", "-keypbe", "PBE-SHA1-3DES", "-macalg", "sha1",
            "-inkey", "user.key", "-in", "user.pem", "-certfile", "ca.pem", "-caname", "Test CA", "-out", "certs/user.p12", "-passout", "pass:" + password);
        return new File(dir, "certs/user.p12");
    }

    /**
     * Runs a command in dir.
     * @return its standard output
     * @throws AssertionError if it exits with an error
     */
    public static byte[] run(File dir, String... command) throws Exception
    {
        // Standard error goes to a file, so only standard output has to be drained; the file's
        // text becomes the failure message.
        File err = File.createTempFile("err", ".txt", dir);
        Process p = new ProcessBuilder(command).directory(dir).redirectError(err).start();
        // Closing standard input means a command that reads input gets end of file instead of
        // waiting forever.
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        // Standard output is read to its end before waitFor, so a full pipe cannot stall the
        // command.
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        if (p.waitFor() != 0)
            throw new AssertionError(Arrays.toString(command) + " failed: " + new String(java.nio.file.Files.readAllBytes(err.toPath())));
        return out.toByteArray();
    }
}
