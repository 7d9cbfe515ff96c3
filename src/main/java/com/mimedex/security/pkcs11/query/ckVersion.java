package com.mimedex.security.pkcs11.query;

/**
 * specifies the vendor specific version.
 */
public class ckVersion implements java.io.Serializable {
	private byte m_major;
	private byte m_minor;

/**
 * Constructor for ckVersion. 
 */
public ckVersion() {
}
/**
 * Constructor for ckVersion.
 * @param major the major version number.
 * @param minor the minor version number.
 */
public ckVersion(byte major, byte minor) {
	m_major = major;
	m_minor = minor;
}
/**
 * Returns the major version number. 
 * @return byte
 */
public byte major() {
	return m_major;
}
/**
 * Returns the minor version number. 
 * @return byte
 */
public byte minor() {
	return m_minor;
}
/**
 * Returns the version number as a float.
 * @return float
 */
public float toFloat() {
	// Minor counts hundredths: major 2, minor 5 gives 2.05, and major 2, minor 20 gives 2.2.
	return m_major + m_minor / 100.0F;
}
/**
 * Returns the version number as a String.
 * @return String
 */
public java.lang.String toString() {
	// Uses the same formula as toFloat(), so major 2, minor 20 prints as "2.2".
	return Float.toString(m_major + m_minor / 100.0F);
}
}
