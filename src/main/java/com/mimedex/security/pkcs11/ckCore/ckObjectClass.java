package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.objects.ckObjectConstants;

/**
 * Object classes (CKO_xxx values of CKA_CLASS).
 */
public final class ckObjectClass implements ckObjectConstants {
	private ckObjectClass() {
	}
}
