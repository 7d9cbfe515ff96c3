/*
 * Holds one session state code and either compares it or turns it into its constant name. The
 * constructors are package-private, so instances can only be created from within this package.
 */
package com.mimedex.security.pkcs11.query;

/**
 * contains the state of session.
 */
public class ckSessionState implements java.io.Serializable {
	public final static int CKS_RO_PUBLIC_SESSION = 0x00000000;
	public final static int CKS_RO_USER_FUNCTIONS = 0x00000001;
	public final static int CKS_RW_PUBLIC_SESSION = 0x00000002;
	public final static int CKS_RW_USER_FUNCTIONS = 0x00000003;
	public final static int CKS_RW_SO_FUNCTIONS = 0x00000004;

	private int m_state;

ckSessionState() {
	super();
}

ckSessionState(int state) {
	super();
	m_state = state;
}

/**
 * Uses exact equality because states are distinct codes, not combinable bits.
 */
public boolean isState(int result) {
   if (m_state == result) {return true;} else return false;
}

public String toString() {
  String str=null;

  // A code outside 0 to 4 matches no branch, so the method returns null.
  if (m_state == this.CKS_RO_PUBLIC_SESSION)   str = new String("CKS_RO_PUBLIC_SESSION");
  else if (m_state == this.CKS_RO_USER_FUNCTIONS) str = new String("CKS_RO_USER_FUNCTIONS");
  else if (m_state == this.CKS_RW_PUBLIC_SESSION) str = new String("CKS_RW_PUBLIC_SESSION");
  else if (m_state == this.CKS_RW_USER_FUNCTIONS) str = new String("CKS_RW_USER_FUNCTIONS");
  else if (m_state == this.CKS_RW_SO_FUNCTIONS)   str = new String("CKS_RW_SO_FUNCTIONS");  

  return str;
}
}
