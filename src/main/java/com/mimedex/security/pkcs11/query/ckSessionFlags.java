/*
 * Turns the set session bits of a flag word into their constant names.
 */
package com.mimedex.security.pkcs11.query;

/**
 * flags for session.
 */
public class ckSessionFlags extends ckFlags implements java.io.Serializable {

public ckSessionFlags() {
	super();
}

public ckSessionFlags(int i) {
	super(i);
}

public String[] flagsToString() {
	int j=0;
	
	// The array is sized by all set bits, so any bit besides the two session bits leaves a null at
	// the end; 0x6 gives both names.
	String[] str = new String[super.numberOfFlags()];

	if (super.isFlag(super.CKF_RW_SESSION)) 	    str[j++] = new String("CKF_RW_SESSION");
	if (super.isFlag(super.CKF_SERIAL_SESSION)) str[j++] = new String("CKF_SERIAL_SESSION");

	return str;
}
}
