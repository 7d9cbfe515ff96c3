package com.mimedex.security.pkcs11.provider;

import com.mimedex.security.pkcs11.ckCore.ckCryptoki;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;
import org.junit.Test;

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
            assertTrue(e.getCkErrorMessage(), e.getMessage().matches(EXPECTED));
        }
    }
}
