package com.mimedex.security.pkcs11.query;

/**
 * contains the token details.
 */
public class ckTokenInfo implements java.io.Serializable 
{

	private String m_label;
	private String m_manufacturerID;
	private String m_model;
	private String m_serialNumber;
	private ckTokenFlags m_flags;
	private int m_maxSessionCount;
	private int m_sessionCount;
	private int m_maxRwSessionCount;
	private int m_rwSessionCount;
	private int m_maxPinLen;
	private int m_minPinLen;
	private int m_totalPublicMemory;
	private int m_freePublicMemory;
	private int m_totalPrivateMemory;
	private int m_freePrivateMemory;
	private ckVersion m_hardwareVersion;
	private ckVersion m_firmwareVersion;
	private String m_utcTime;

/**
 * Constructor for ckTokenInfo.
 */
public ckTokenInfo() {
	m_flags = new ckTokenFlags();
	m_hardwareVersion = new ckVersion();
	m_firmwareVersion = new ckVersion();
}
/**
 * Returns the firmware version of the token.
 * @return ckVersion
 */
public ckVersion getFirmwareVersion() {
	return m_firmwareVersion;
}
/**
 * Returns the flags (attributes) of the token.
 * @return ckTokenFlags
 */
public ckTokenFlags getFlags() {
	return m_flags;
}
/**
 * Returns the free memory (in bytes) of the token for private
 * objects.
 * @return int
 */
public int getFreePrivateMemory() {
	return m_freePrivateMemory;
}
/**
 * Returns the size (in bytes) of the token's free memory for
 * public objects.
 * @return int
 */
public int getFreePublicMemory() {
	return m_freePublicMemory;
}
/**
 * Returns the hardware version of the token.
 * @return ckVersion
 */
public ckVersion getHardwareVersion() {
	return m_hardwareVersion;
}
/**
 * Returns the label of the token.
 * @return String
 */
public String getLabel() {
	return m_label;
}
/**
 * Returns the ID of the token manufacturer.
 * @return String
 */
public String getManufacturerID() {
	return m_manufacturerID;
}
/**
 * Returns the maximum PIN length of the token.
 * @return int
 */
public int getMaxPinLen() {
	return m_maxPinLen;
}
/**
 * Returns the maximum number of read/write sessions the token
 * can handle.
 * @return int
 */
public int getMaxRwSessionCount() {
	return m_maxRwSessionCount;
}
/**
 * Returns the maximum number of sessions the token can handle.
 * @return int
 */
public int getMaxSessionCount() {
	return m_maxSessionCount;
}
/**
 * Returns the minimum PIN length of the token.
 * @return int
 */
public int getMinPinLen() {
	return m_minPinLen;
}
/**
 * Returns the model ID of the token.
 * @return String
 */
public String getModel() {
	return m_model;
}
/**
 * Returns the number of read/write sessions the token is currently handling.
 * @return int
 */
public int getRwSessionCount() {
	return m_rwSessionCount;
}
/**
 * Returns the serial number of the token.
 * @return String
 */
public String getSerialNumber() {
	return m_serialNumber;
}
/**
 * Returns the number of sessions.
 * @return int
 */
public int getSessionCount() {
	return m_sessionCount;
}
/**
 * Returns the size (in bytes) of the memory the token has 
 * available for private objects.
 * @return int
 */
public int getTotalPrivateMemory() {
	return m_totalPrivateMemory;
}
/**
 * Returns the size (in bytes) of the memory the token has for
 * public objects.
 * @return int
 */
public int getTotalPublicMemory() {
	return m_totalPublicMemory;
}
/**
 * Returns the current time as known to this token.
 * @return String
 */
public String getUtcTime() {
	return m_utcTime;
}
}
