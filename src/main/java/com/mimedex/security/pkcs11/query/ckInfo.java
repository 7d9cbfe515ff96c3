/*
 * Holds the library information block, which is the Cryptoki and library versions, the
 * manufacturer ID, a flag word and a description, all read through getters.
 */
package com.mimedex.security.pkcs11.query;

/**
 * specifies the information about the Cryptoki interface.
 */
public class ckInfo implements java.io.Serializable {
private ckVersion m_version;
private String m_manufacturerID;
private int m_flags;
private String m_libraryDescription;
private ckVersion m_libraryVersion;

/**
 * Sets empty strings, zero flags and new version objects, so every getter returns a non-null value
 * before anything else is stored.
 */
public ckInfo() {
	m_version = new ckVersion();
	m_manufacturerID = "";
	m_flags = 0;
	m_libraryDescription = "";
	m_libraryVersion = new ckVersion();
}

public ckVersion getCryptokiVersion() {
	return m_version;
}

public int getFlags() {
	return m_flags;
}

public java.lang.String getLibraryDescription() {
	return m_libraryDescription;
}

public ckVersion getLibraryVersion() {
	return m_libraryVersion;
}

public String getManufacturerID() {
	return m_manufacturerID;
}
}
