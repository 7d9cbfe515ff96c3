/*
 * Integer codes for PKCS#11 object classes, available to any class that implements or references
 * this interface.
 */
package com.mimedex.security.pkcs11.objects;

public interface ckObjectConstants
{
  static final int CKO_DATA = 0;
  static final int CKO_CERTIFICATE = 1;
  static final int CKO_PUBLIC_KEY = 2;
  static final int CKO_PRIVATE_KEY = 3;
  static final int CKO_SECRET_KEY = 4;
  /**
   * Integer.MIN_VALUE, the signed view of the 0x80000000 bit pattern that PKCS#11 uses for
   * vendor-defined classes.
   */
  static final int CKO_VENDOR_DEFINED = -2147483648;
  static final int CKO_UNDEFINED = -1;
}
