/*
 * Turns a mechanism's flag bits into the names of the flags that are set, using the bit test and
 * flag count inherited from ckFlags.
 */
package com.mimedex.security.pkcs11.query;

/**
 * contains flags for mechanism.
 */
public class ckMechanismFlags extends ckFlags implements java.io.Serializable {

ckMechanismFlags() {
	super();
}

ckMechanismFlags(int i) {
	super(i);
}

/**
 * Names come out in the fixed order of the checks below, and i counts the filled slots; with only
 * CKF_SIGN and CKF_VERIFY set, the result is {"CKF_SIGN", "CKF_VERIFY"}.
 */
public String[] flagsToString() {
  int i=0;

	String str[] = new String[numberOfFlags()];

  if (isFlag(CKF_HW)) 	str[i++] = "CKF_HW";
  if (isFlag(CKF_ENCRYPT)) 	str[i++] = "CKF_ENCRYPT";
  if (isFlag(CKF_DECRYPT)) 	str[i++] = "CKF_DECRYPT";
  if (isFlag(CKF_DIGEST)) 	str[i++] = "CKF_DIGEST";
  if (isFlag(CKF_SIGN)) 	str[i++] = "CKF_SIGN";
  if (isFlag(CKF_SIGN_RECOVER)) str[i++] = "CKF_SIGN_RECOVER";
  if (isFlag(CKF_VERIFY)) 	str[i++] = "CKF_VERIFY";
  if (isFlag(CKF_VERIFY_RECOVER)) str[i++] = "CKF_VERIFY_RECOVER";
  if (isFlag(CKF_GENERATE)) str[i++] = "CKF_GENERATE";
  if (isFlag(CKF_GENERATE_KEY_PAIR)) str[i++] = "CKF_GENERATE_KEY_PAIR";
  if (isFlag(CKF_WRAP)) 	str[i++] = "CKF_WRAP";
  if (isFlag(CKF_UNWRAP)) 	str[i++] = "CKF_UNWRAP";
  if (isFlag(CKF_DERIVE)) 	str[i++] = "CKF_DERIVE";
  if (isFlag(CKF_EXTENSION)) str[i++] = "CKF_EXTENSION";

	return java.util.Arrays.copyOf(str, i);
}
}
