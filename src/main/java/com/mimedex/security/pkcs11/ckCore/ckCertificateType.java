package com.mimedex.security.pkcs11.ckCore;

/**
 * Certificate types (CKC_xxx values of CKA_CERTIFICATE_TYPE).
 */
public final class ckCertificateType {
	public static final int CKC_X_509 = 0x0;

	private ckCertificateType() {
	}
}
