package com.mimedex.security.pkcs11.query;

/**
 * contains information about session.
 */
public class ckSessionInfo implements java.io.Serializable 
{
	private int m_slotID;
	private ckSessionState m_state;
	private ckSessionFlags m_flags;
	private int m_deviceError;
	
/**
 * Constructor for ckSessionInfo
 */

public ckSessionInfo()
{
	m_state = new ckSessionState();
	m_flags = new ckSessionFlags();
}
/**
 * Returns the device error.
 * @return int
 */
public int deviceError() {
	return m_deviceError;
}
/**
 * Returns the flags.
 * @return ckSessionFlags
 */
public ckSessionFlags flags() {
	return m_flags;
}
/**
 * Returns the slot id.
 * @return int
 */
public int slotID() {
	return m_slotID;
}
/**
 * Returns the state.
 * @return ckSessionState
 */
public ckSessionState state() {
	return m_state;
}
}
