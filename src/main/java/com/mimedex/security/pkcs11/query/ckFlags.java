/*
 * Wraps one PKCS#11 flag word in an int so callers can test, count and print its bits. The
 * constants are the standard bit masks for several different flag words, and subclasses such as
 * the session flags use isFlag and numberOfFlags to name the set bits.
 */
package com.mimedex.security.pkcs11.query;

/**
 * contains several flag settings.
 */
public class ckFlags implements java.io.Serializable {
	/**
	 * Masks for different flag words reuse the same bits: CKF_TOKEN_PRESENT, CKF_RNG, CKF_HW and
	 * CKF_DONT_BLOCK are all 0x1, so a test only has meaning against the kind of flag word it was
	 * read from.
	 */
	public final static int CKF_TOKEN_PRESENT = 0x00000001;
	public final static int CKF_REMOVABLE_DEVICE = 0x00000002;
	public final static int CKF_HW_SLOT = 0x00000004;
	public final static int CKF_RNG = 0x00000001;
	public final static int CKF_WRITE_PROTECTED = 0x00000002;
	public final static int CKF_LOGIN_REQUIRED = 0x00000004;
	public final static int CKF_USER_PIN_INITIALIZED = 0x00000008;
	public final static int CKF_RESTORE_KEY_NOT_NEEDED = 0x00000020;
	public final static int CKF_CLOCK_ON_TOKEN = 0x00000040;
	public final static int CKF_PROTECTED_AUTHENTICATION_PATH = 0x00000100;
	public final static int CKF_DUAL_CRYPTO_OPERATIONS = 0x00000200;
	public final static int CKF_RW_SESSION = 0x00000002;
	public final static int CKF_SERIAL_SESSION = 0x00000004;
	public final static int CKF_HW = 0x00000001;
	public final static int CKF_ENCRYPT = 0x00000100;
	public final static int CKF_DECRYPT = 0x00000200;
	public final static int CKF_DIGEST = 0x00000400;
	public final static int CKF_SIGN = 0x00000800;
	public final static int CKF_SIGN_RECOVER = 0x00001000;
	public final static int CKF_VERIFY = 0x00002000;
	public final static int CKF_VERIFY_RECOVER = 0x00004000;
	public final static int CKF_GENERATE = 0x00008000;
	public final static int CKF_GENERATE_KEY_PAIR = 0x00010000;
	public final static int CKF_WRAP = 0x00020000;
	public final static int CKF_UNWRAP = 0x00040000;
	public final static int CKF_DERIVE = 0x00080000;
	public final static int CKF_EXTENSION = 0x80000000;
	public final static int CKF_LIBRARY_CANT_CREATE_OS_THREADS = 0x00000001;
	public final static int CKF_OS_LOCKING_OK = 0x00000002;
	public final static int CKF_DONT_BLOCK = 0x00000001;
	private int m_flags;

public ckFlags() {
}

public ckFlags(int value) {
	m_flags = value;
}

public int intValue() {
	return m_flags;
}

/**
 * Returns true only when every bit of flagBit is set: with 0x6 stored, isFlag(0x2) is true but
 * isFlag(0x3) is false, and a mask of 0 always gives true.
 */
public boolean isFlag(int flagBit) {
	if ((m_flags & flagBit) == flagBit) {
	  return true;
	}
	else {
		return false;
	}
}
/**
 * Counts the bits set in the flags.
 */
public int numberOfFlags() {
	byte fBit = 0,
       cnt=0;
  int i;

  i = m_flags;

  // Loops exactly 32 times with an unsigned shift, so the sign bit is counted too: 0x80000001
  // gives 2.
  while (fBit < 32) {
    if ((i & 1) == 1) cnt++;
    fBit++;
    i = i >>> 1;
  }

  return cnt;
}

public void set(int value) {
	m_flags = value;
}

public String toBinaryString() {
	return Integer.toBinaryString(m_flags);
}

public String toHexString() {
	return Integer.toHexString(m_flags);
}
}
