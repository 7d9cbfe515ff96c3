/*
 * Follows a PKCS#11 error through the exception wrappers. A ckException wrapped twice in
 * p11Exception still gives its CKR code and message, and that code selects the login message from
 * PKIManagerResource. A p11Exception without a ckException cause reports CKR_OK and its own
 * message.
 */
package com.mimedex.security.pkcs11.exceptions;

import com.mimedex.apps.ivs.client.resource.PKIManagerResource;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class p11ExceptionTest {

    @Test
    public void ckrCodeOfAFailedLoginSelectsTheAppletMessage() {
        // NativeCryptoki.Login -> p11Session.login -> PKCS11DeviceManager.open wraps once more
        ckException ck = new ckException(ckException.CKR_PIN_LOCKED, "NativeCryptoki.Login-Unable to login to token.");
        p11Exception login = new p11Exception(ck);
        p11Exception rethrown = new p11Exception(login);
        assertSame(ck, login.getCause());
        // 164 is 0xA4, the standard CKR_PIN_LOCKED value, read through two levels of wrapping.
        assertEquals(164, rethrown.getCkErrorCode());
        assertEquals(ck.getErrorMsg(), rethrown.getCkErrorMessage());
        // PKCS11Device hands the code on; PKIManager.getCryptoDevErrorMessage looks it up so
        PKIManagerResource res = PKIManagerResource.getInstance("en");
        // The resource key is "applet.error.login.pkcs11." followed by the decimal code, here 164.
        assertEquals("PIN is blocked.", res.getString("applet.error.login.pkcs11." + rethrown.getCkErrorCode()));
        assertEquals("Chip card is not inserted.",
                res.getString("applet.error.login.pkcs11." + new p11Exception(new ckException(ckException.CKR_TOKEN_NOT_PRESENT)).getCkErrorCode()));
    }

    @Test
    public void failuresWithoutAPkcs11CauseCarryNoCode() {
        p11Exception plain = new p11Exception("No session is open on the token.");
        // With no cause the code is CKR_OK, and the message is the exception's own.
        assertEquals(ckException.CKR_OK, plain.getCkErrorCode());
        assertEquals("No session is open on the token.", plain.getCkErrorMessage());
        p11Exception other = new p11Exception("Failed to calculate the CKA_ID", new IOException("disk"));
        // A cause that is not a ckException also gives CKR_OK, and the message is the outer one,
        // not "disk".
        assertEquals(ckException.CKR_OK, other.getCkErrorCode());
        assertEquals("Failed to calculate the CKA_ID", other.getCkErrorMessage());
    }
}
