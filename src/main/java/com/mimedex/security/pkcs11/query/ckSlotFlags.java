package com.mimedex.security.pkcs11.query;

/**
 * contains flags of the slot(s).
 */
public class ckSlotFlags extends ckFlags implements java.io.Serializable 
{
/**
 * This constructor must only be used internally.
 */
ckSlotFlags() {
	super();
}

ckSlotFlags(int i) {
	super(i);
}

public String[] flagsToString() {
	int j=0;

	String[] str = new String[super.numberOfFlags()];

	if (super.isFlag(super.CKF_TOKEN_PRESENT))	 str[j++] = new String("CKF_TOKEN_PRESENT");
	if (super.isFlag(super.CKF_REMOVABLE_DEVICE))str[j++] = new String("CKF_REMOVABLE_DEVICE");
	if (super.isFlag(super.CKF_HW_SLOT))         str[j++] = new String("CKF_HW_SLOT");

  return str;
}
}
