/*
 * Holds a slot's description, manufacturer ID, slot flags and hardware and firmware versions, all
 * read through getters.
 */
package com.mimedex.security.pkcs11.query;

/**
 * contains all the information about the slots.
 */
public class ckSlotInfo implements java.io.Serializable {

private String m_slotDescription;
private String m_manufacturerID;
private ckSlotFlags m_flags;
private ckVersion m_hardwareVersion;
private ckVersion m_firmwareVersion;

/**
 * Only the flag and version objects are created here, so the description and manufacturer ID stay
 * null until they are assigned.
 */
public ckSlotInfo() {
	m_flags = new ckSlotFlags();
	m_hardwareVersion = new ckVersion();
	m_firmwareVersion = new ckVersion();
}

public ckVersion getFirmwareVersion() {
	return m_firmwareVersion;
}

public ckSlotFlags getFlags() {
	return m_flags;
}

public ckVersion getHardwareVersion() {
	return m_hardwareVersion;
}

public java.lang.String getManufacturerID() {
	return m_manufacturerID;
}

public java.lang.String getSlotDescription() {
	return m_slotDescription;
}
}
