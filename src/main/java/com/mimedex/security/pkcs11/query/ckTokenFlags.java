/*
 * Lists the names of the token flags that are set, using the bit test and flag count inherited
 * from ckFlags; the constructors have no modifier, so only classes in this package can create
 * instances.
 */
package com.mimedex.security.pkcs11.query;

/**
 * contains the flags details of the token.
 */
public class ckTokenFlags extends ckFlags implements java.io.Serializable 
{
/**
 * This constructor must only be used internally.
 */
ckTokenFlags() {
	super();
}
/**
 * This constructor must only be used internally.
 */
ckTokenFlags(int i) {
	super(i);
}

public String[] flagsToString() {
  int i=0;
  
	// The array is sized by the inherited flag count, its slots follow the order of the checks
	// below, and i tracks how many are filled.
	String str[] = new String[super.numberOfFlags()];
  
  if (super.isFlag(super.CKF_RNG))	   							  str[i++] = new String("CKF_RNG");
  if (super.isFlag(super.CKF_WRITE_PROTECTED))	  str[i++] = new String("CKF_WRITE_PROTECTED");
  if (super.isFlag(super.CKF_LOGIN_REQUIRED))	    str[i++] = "CKF_LOGIN_REQUIRED";
  if (super.isFlag(super.CKF_USER_PIN_INITIALIZED))     str[i++] = new String("CKF_USER_PIN_INITIALIZED"); 
  if (super.isFlag(super.CKF_RESTORE_KEY_NOT_NEEDED))   str[i++] = new String("CKF_RESTORE_KEY_NOT_NEEDED");
  if (super.isFlag(super.CKF_CLOCK_ON_TOKEN))           str[i++] = new String("CKF_CLOCK_ON_TOKEN");
  if (super.isFlag(super.CKF_PROTECTED_AUTHENTICATION_PATH)) str[i++]  = new String("CKF_PROTECTED_AUTHENTICATION_PATH");
  if (super.isFlag(super.CKF_DUAL_CRYPTO_OPERATIONS))   str[i++] = new String("CKF_DUAL_CRYPTO_OPERATIONS");

	// Trimming to i drops the unused slots, so with only CKF_RNG set the result is just
	// {"CKF_RNG"}.
	return java.util.Arrays.copyOf(str, i);
}
}
