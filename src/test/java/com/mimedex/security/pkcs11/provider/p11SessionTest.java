/*
 * Exercises PKCS#11 sessions in two ways. With a module path that does not exist, the load failure
 * must come out of ckCryptoki as a ckException and out of p11Session as a p11Exception wrapping
 * it. With the SoftHSM2 token, sessions opened through LCPROVIDER_PKCS11 sign, add keys, read a
 * key attribute and store a certificate, and SoftHsmToken.create must run before the module is
 * loaded.
 */
package com.mimedex.security.pkcs11.provider;

import com.mimedex.security.pkcs11.SoftHsmToken;
import com.mimedex.security.pkcs11.ckCore.ckCryptoki;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;
import com.mimedex.security.pkcs11.provider.capability.TokenCapabilities;
import com.mimedex.security.pkcs11.provider.dataprovider.CertificateProvider;
import com.mimedex.security.pkcs11.provider.dataprovider.KeyProvider;
import com.mimedex.security.pkcs11.provider.keys.p11RSA_PrivateKeyHolder;
import com.mimedex.security.pkcs11.provider.signatureEngines.p11RSA_Signature;
import com.mimedex.security.pkcs11.templates.ckRSAPrivateKeyTemplate;
import com.mimedex.security.pkcs11.templates.ckTemplate;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class p11SessionTest {
    private static final String MODULE = "/nonexistent/libpkcs11-module.so";
    // without liblcpkcs11 loaded in this JVM the first; with it, the module itself is missing
    private static final String EXPECTED = "The JNI library was not found|Unable to load Cryptoki DLL " + MODULE;

    @Test
    public void missingLibrarySurfacesAsCkExceptionWithItsMessage() {
        try {
            new ckCryptoki(MODULE, true);
            fail("no ckException");
        } catch (ckException e) {
            assertTrue(e.getMessage(), e.getMessage().matches(EXPECTED));
        }
        // the path of every smart-card job: LCPROVIDER_PKCS11.startSession -> p11Session
        try {
            new p11Session(MODULE, 0);
            fail("no p11Exception");
        } catch (p11Exception e) {
            assertTrue(e.getCause() instanceof ckException);
            // The p11Exception carries the message of the ckException it wraps.
            assertTrue(e.getCkErrorMessage(), e.getMessage().matches(EXPECTED));
        }
    }

    @Test
    public void sessionsOnTheSoftHsmTokenSignStoreAndDescribe() throws Exception {
        File dir = SoftHsmToken.create();
        LCPROVIDER_PKCS11 provider = LCPROVIDER_PKCS11.getInstance(false);
        p11Session session = provider.startSession(SoftHsmToken.MODULE, 0);
        // The second session reuses the first one's ckCryptoki and does not load the module again.
        p11Session second = provider.startSession(session.getckCryptoki(), 0);
        assertTrue(provider.haveSessions());
        // The provider gives each session its own ID.
        assertTrue(provider.getSessionID(session) != provider.getSessionID(second));
        // Only the second session ends here; the first is used for the rest of the test.
        provider.finishSession(second);
        session.openSession(); // the first session's cryptoki is still initialised

        assertNotNull(new TokenCapabilities(session).getProperty("mechanism.count"));
        // Writing fails with NotSerializableException unless the mechanism info can be serialized.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(session.getMechanismInfo());

        session.login(SoftHsmToken.PIN, false);
        KeyProvider keys = session.getKeyProvider();
        // The key list is read after login, so the private key is included.
        keys.refresh();
        // At this point the token holds a single key, so index 0 is it.
        p11RSA_PrivateKeyHolder key = (p11RSA_PrivateKeyHolder) keys.getPrivateKeyAt(0);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream(new File(dir, "cert.pem")));
        // The engine class is built directly, not looked up through a registered provider.
        Signature signature = new p11RSA_Signature.SHA256withRSA();
        signature.initSign(key);
        signature.update("hello".getBytes("UTF-8"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update("hello".getBytes("UTF-8"));
        // The JDK verifies with the public key from cert.pem, made in the same openssl run as the
        // key on the token.
        assertTrue(verifier.verify(signature.sign()));
        try {
            // A holder with the CKA_ID {9} names no object on the token, so initSign must refuse
            // it.
            signature.initSign(new p11RSA_PrivateKeyHolder(new byte[]{9}, key.getCKKey(), session));
            fail("a key that is not on the token");
        } catch (InvalidKeyException e) {
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPrivateKey added = (RSAPrivateKey) generator.generateKeyPair().getPrivate();
        PrivateKey plain = KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(added.getModulus(), added.getPrivateExponent()));
        try {
            keys.addPrivateKey(plain, "Plain key");
            fail("a key without CRT parts is not stored");
        } catch (InvalidKeyException e) {
        }
        keys.addPrivateKey(added, "Added key");
        keys.refresh();
        // After refresh the two keys may come in either order, so the index is found by label.
        int i = keys.getLabelForPrivKeyAt(0).equals("Added key") ? 0 : 1;
        assertEquals("Added key", keys.getLabelForPrivKeyAt(i));
        ckRSAPrivateKeyTemplate modulus = new ckRSAPrivateKeyTemplate(false);
        // A null value asks for CKA_MODULUS without supplying it, and getAttributes fills it from
        // the token.
        modulus.addModulus(null);
        ((p11RSA_PrivateKeyHolder) keys.getPrivateKeyAt(i)).getCKKey().getAttributes(modulus);
        // The value getter is private, so reflection reaches it; index 0 is the single attribute
        // in the template.
        Method value = ckTemplate.class.getDeclaredMethod("JNI_getByteArrayAttribute", int.class);
        value.setAccessible(true);
        // A 2048-bit key has a 256-octet modulus.
        assertEquals(256, ((byte[]) value.invoke(modulus.getTemplate(), 0)).length);

        CertificateProvider certs = session.getCertificateProvider();
        // A second copy of the token's certificate, under its own label.
        certs.storeCertificate(cert, "Stored copy");
        certs.refresh();
        // pkcs11-tool wrote the token's certificate: the copy has the same CKA_SERIAL_NUMBER
        assertArrayEquals(certs.getCertForLabel(SoftHsmToken.KEY_LABEL).getSerialNumber(),
                certs.getCertForLabel("Stored copy").getSerialNumber());
        session.logout();
        // Listing again after logout shows only the objects visible without a login.
        certs.refresh();
        assertNull(certs.getCertForLabel("Stored copy")); // stored private
        provider.finishSession(session);
    }
}
