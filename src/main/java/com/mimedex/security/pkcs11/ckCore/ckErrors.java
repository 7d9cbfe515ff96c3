package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.exceptions.ckException;

/**
 * Return values (CKR_xxx) used by the core classes; the full list is in ckException.
 */
public final class ckErrors {
	public static final int CKR_CRYPTOKI_NOT_INITIALIZED = ckException.CKR_CRYPTOKI_NOT_INITIALIZED;

	private ckErrors() {
	}
}
