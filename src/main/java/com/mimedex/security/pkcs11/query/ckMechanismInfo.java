package com.mimedex.security.pkcs11.query;

/**
 * contains information about a mechanism supported by a token.
 */
public class ckMechanismInfo implements java.io.Serializable
{
	private int m_type;
	private int m_minKeySize;
	private int m_maxKeySize;
	private ckMechanismFlags m_flags;

/**
 * Constructor for ckMechanismInfo; key sizes and flags are filled in by the token.
 * @param type the <code>MECHANISM_TYPE</code>.
 */
public ckMechanismInfo(int type)
{
	m_type = type;
	m_flags = new ckMechanismFlags();
}
/**
 * Returns the flags.
 * @return ckMechanismFlags
 */
public ckMechanismFlags flags() {
	return m_flags;
}
/**
 * Returns the maximum key size.
 * @return int
 */
public int maxKeySize() {
	return m_maxKeySize;
}
/**
 * Returns the <code>MECHANISM_TYPE</code>.
 * @return int
 */
public int mechanismType() {
	return m_type;
}
/**
 * Returns the name of the mechanism, CKM_0x... for a mechanism without a name here.
 * @return String
 */
public String mechanismToString() {
	switch (m_type) {
		case 0x1:			return "CKM_RSA_PKCS";
		case 0x6:			return "CKM_SHA1_RSA_PKCS";
		case 0x40:			return "CKM_SHA256_RSA_PKCS";
		case 0xD7530006:	return "CKM_WYSIWYS_RSA_SHA1_PKCS";
		case 0xD7420006:	return "CKM_WYSIWYS_B_RSA_SHA1_PKCS";
		case 0xD7530040:	return "CKM_WYSIWYS_RSA_SHA256_PKCS";
		case 0xD7420040:	return "CKM_WYSIWYS_B_RSA_SHA256_PKCS";
		default:			return "CKM_0x" + Integer.toHexString(m_type);
	}
}
/**
 * Returns the minimum key size.
 * @return int
 */
public int minKeySize() {
	return m_minKeySize;
}
}
