package com.mimedex.security.pkcs11.ckCore;

/**
 * Key types (CKK_xxx values of CKA_KEY_TYPE).
 */
public final class ckKeyType {
	public static final int CKK_RSA = 0x0;
	public static final int CKK_DSA = 0x1;

	private ckKeyType() {
	}
}
