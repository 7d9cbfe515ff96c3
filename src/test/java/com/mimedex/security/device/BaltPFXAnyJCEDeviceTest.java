/*
 * Uses one PKCS#12 file, made once for the class after the JCRYPTO provider is registered. Logging
 * in with setVaultInfo yields the certificate and its chain. Attached and detached SignedData from
 * PKCS7Generator are checked both by PKCS7Parser and by openssl cms -verify against the fixture
 * CA. Further cases cover login error codes, IDEA-CBC round trips on two device classes, the RSA
 * cipher after a padding failure, and the signature and IV sizes of the key-store device.
 */
package com.mimedex.security.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.baltimore.jcrypto.provider.JCRYPTO;
import com.mimedex.asn1.nist.NISTObjectIdentifiers;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.security.pkcs_7.PKCS7Generator;
import com.mimedex.security.pkcs_7.PKCS7Parser;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logging in with a PKCS#12 file and signing with it, as PKIManager.loginSigningPKCS12 and signData do.
 */
public class BaltPFXAnyJCEDeviceTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every test; makeFile sets it after the class rule has created the folder.
     */
    private static File p12;

    @BeforeClass
    public static void makeFile() throws Exception
    {
        // as AppletUtils.initJCRYPTOProvider at applet start
        if (Security.getProvider("JCRYPTO") == null) Security.addProvider(new JCRYPTO());
        p12 = Pkcs12Fixture.make(tmp.getRoot(), "secret");
    }

    @Test
    public void signsSignedDataThatTheParserAndOpensslVerify() throws Exception
    {
        BaltPFXAnyJCEDevice device = new BaltPFXAnyJCEDevice();
        // The path and the password are both checked here; a failure surfaces as
        // CryptoDevException, as loginErrorCode shows.
        device.setVaultInfo(p12.getPath(), "secret");
        assertEquals("CN=Test User", device.getCert().getSubjectX500Principal().getName());
        // Index 1 of the chain holds the CA certificate.
        assertEquals("CN=Test CA", device.getCertChain()[1].getSubjectX500Principal().getName());
        byte[] data = "hello".getBytes("UTF-8");
        PKCS7Parser parser = new PKCS7Parser(device, "JCRYPTO");

        // attached, without signed attributes (PKIManager.signDataFlexibly)
        PKCS7Generator generator = new PKCS7Generator(device);
        generator.setStyle(1);
        generator.setCertChainMode(false);
        byte[] attached = generator.getSignedMessage(data, false);
        // The parser returns the signed content only after verifying the attached message.
        assertArrayEquals(data, parser.getVerifiedMessage(attached, false).getTBSData());
        // openssl cms -verify writes the content to stdout after checking the signature against
        // ca.pem, so matching output means openssl accepted it.
        assertArrayEquals(data, openssl("-in", write("attached.der", attached)));

        // detached, with signed attributes (PDF mode); the device digests the data for messageDigest
        generator = new PKCS7Generator(device);
        generator.setStyle(1);
        generator.setCertChainMode(false);
        generator.addSignedAttribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, PKCSObjectIdentifiers.data);
        // The detached form leaves the data out, so each verifier must be given the data again.
        byte[] detached = generator.getDetachedSignedMessage(data, false);
        assertEquals(device.getCert(), parser.getVerifiedDetachedMessage(data, detached, false).getSignCert());
        // -content hands openssl the detached data.
        assertArrayEquals(data, openssl("-in", write("detached.der", detached), "-content", write("data.txt", data)));
        try
        {
            // One changed letter must make verification fail; any exception counts.
            parser.getVerifiedDetachedMessage("hellO".getBytes("UTF-8"), detached, false);
            fail("other data verified");
        }
        catch (Exception expected)
        {
        }
    }

    @Test
    public void wrongPasswordFailsWithCode2AndMissingFileWithCode1() throws Exception
    {
        // 2 for a wrong password, 1 for a file that does not exist.
        assertEquals(2, loginErrorCode(p12.getPath(), "wrong"));
        assertEquals(1, loginErrorCode(new File(tmp.getRoot(), "missing.p12").getPath(), "secret"));
    }

    @Test
    public void decryptsWhatItEncryptedWithIdeaCbc() throws Exception
    {
        // Removed by its name in finally, so later tests run without it.
        Security.addProvider(new BouncyCastleProvider()); // a provider with IDEA, which the JDK lacks
        try
        {
            byte[] data = "hello".getBytes("UTF-8"), key = "0123456789abcdef".getBytes("UTF-8"), iv = "12345678".getBytes("UTF-8");
            String idea = PKCSObjectIdentifiers.idea_CBC.getId();
            // Both device classes must round-trip the data.
            BaltPFXDevice[] devices = { new BaltPFXDevice(), new BaltPFXAnyJCEDevice() };
            for (int i = 0; i < devices.length; i++)
            {
                // encryptData takes a Key and decryptData takes the raw key bytes; the 16-octet
                // key and 8-octet IV fit IDEA's 128-bit key and 64-bit block.
                byte[] encrypted = devices[i].encryptData(new SecretKeySpec(key, "IDEA"), iv, data, idea);
                assertArrayEquals(data, devices[i].decryptData(key, iv, encrypted, idea));
            }
        }
        finally
        {
            Security.removeProvider("BC");
        }
    }

    @Test
    public void theSimpleRsaCipherReportsABadPaddingAndCanStartAgain() throws Exception
    {
        BaltPFXAnyJCEDevice device = new BaltPFXAnyJCEDevice();
        device.setVaultInfo(p12.getPath(), "secret");
        SimpleRSACipher rsa = new SimpleRSACipher();
        rsa.init(Cipher.DECRYPT_MODE, device.getPrivateKey());
        // Worked: the block is the number 1, and 1 to any private exponent mod n stays 1.
        // Decrypting therefore gives 255 zero octets and a final 01, which the cipher must report
        // as bad padding. The 256 octets match the 2048-bit modulus.
        byte[] corrupted = new byte[256];
        corrupted[255] = 1;
        try
        {
            rsa.doFinal(corrupted);
            fail("decrypted");
        }
        catch (BadPaddingException expected)
        {
        }
        // After the failure the same cipher object must accept a new init and work.
        rsa.init(Cipher.ENCRYPT_MODE, device.getCert().getPublicKey());
        byte[] wrapped = rsa.doFinal("key".getBytes("UTF-8"));
        rsa.init(Cipher.DECRYPT_MODE, device.getPrivateKey());
        assertArrayEquals("key".getBytes("UTF-8"), rsa.doFinal(wrapped));
    }

    @Test
    public void theKeyStoreDeviceKeepsTheKeyItLoadedAndSizesTheIv() throws Exception
    {
        PKCS12Device device = new PKCS12Device(p12.getPath(), "secret", null);
        assertEquals("CN=Test User", device.getCert().getSubjectX500Principal().getName());
        // A 2048-bit RSA key gives a 256-octet signature.
        assertEquals(256, device.signData("hello".getBytes("UTF-8"), PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()).length);
        // The IV length follows the block size: 16 octets for AES and 8 for triple DES.
        assertEquals(16, device.generateIV(NISTObjectIdentifiers.id_aes128_CBC.getId()).length);
        assertEquals(8, device.generateIV(PKCSObjectIdentifiers.des_EDE3_CBC.getId()).length);
    }

    /**
     * Returns the error code of the failed login, and fails the test if the login succeeds.
     */
    private static int loginErrorCode(String file, String password) throws Exception
    {
        try
        {
            new BaltPFXAnyJCEDevice().setVaultInfo(file, password);
        }
        catch (CryptoDevException e)
        {
            return e.getErrorCode();
        }
        throw new AssertionError("login succeeded");
    }

    private static String write(String name, byte[] bytes) throws Exception
    {
        // Returns the path as text for use among openssl's arguments.
        return Files.write(new File(tmp.getRoot(), name).toPath(), bytes).toString();
    }

    private static byte[] openssl(String... args) throws Exception
    {
        // The command runs in the temporary root, so "ca.pem" is the fixture CA; -binary keeps the
        // content octets exactly as signed.
        String[] command = {"openssl", "cms", "-verify", "-binary", "-inform", "DER", "-CAfile", "ca.pem"};
        String[] all = new String[command.length + args.length];
        System.arraycopy(command, 0, all, 0, command.length);
        System.arraycopy(args, 0, all, command.length, args.length);
        return Pkcs12Fixture.run(tmp.getRoot(), all);
    }
}
