/*
 * Shared constants for the PKI manager client: parameter names for the applet and manager,
 * security provider names, SHA-1 algorithm identifiers taken from ASN.1 object identifiers,
 * signature modes, native library file names and numeric store-type codes. Callers read them as
 * static fields; none of them is mutable.
 */
package com.mimedex.apps.ivs.client.manager;

import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;

/**
 * Contains constants that are used by the PKI manager
 */
public interface PKIMgrConstants
{
  public static final String PKIMGR_APPLET_PARAM_CURR_LOCALE = "LOCALE";
  public static final String VCH_APPLET_PARAM_DLL_VERSION = "LC_DLL_VERSION";
  public static final String VCH_APPLET_PARAM_DLL_URL = "LC_DLL_URL";
  public static final String VCH_APPLET_SCAPPLET_VERSION = "SCAPPLET_VERSION";
  public static final String VCH_APPLET_KEYTOOLS_VERSION = "KEYTOOLS_VERSION";

  public static final String PKIMGR_SECURITY_PROVIDER =    "JCRYPTO";
  public static final String PKIMGR_SECURITY_PROVIDER_LC = "LC";
  /**
   * getId yields the dotted OID string, computed once when the interface is initialized.
   */
  public static final String PKIMGR_SIGNATURE_ALG = PKCSObjectIdentifiers.sha1WithRSAEncryption.getId();
  public static final String PKIMGR_DIGEST_ALG = X509ObjectIdentifiers.id_SHA1.getId();

  public static final String PKIMGR_PARAM_CURR_LOCALE = "LOCALE";
  public static final String PKIMGR_PARAM_DLG_TIMEOUT = "DLG_TIMEOUT";
  public static final String PKIMGR_PARAM_DLG_STYLE = "DLG_STYLE";
  public static final String PKIMGR_PARAM_TEST_DEVICE = "TESTDEVICE";
  public static final String PKIMGR_PARAM_LOADCAPI = "LOADCAPI";

  public static final String SIGMODE_PKCS7       = "PKCS7";
  public static final String SIGMODE_PDF         = "PDF";
  public static final String SIGMODE_BATCHTRANS  = "BATCHTRANS";

  /**
   * mapLibraryName adds the platform's prefix and suffix, for example liblcpkcs11.so on Linux or
   * lcpkcs11.dll on Windows.
   */
  public static final String LCPKCS11 = System.mapLibraryName("lcpkcs11");
  public static final String CAPI2_JNI = System.mapLibraryName("CAPI2_JNI");

  /**
   * The SDT codes are distinct integers from 0 to 3, so callers can compare them with == or switch
   * on them.
   */
  public static final int SDT_NONE    = 0;
  public static final int SDT_PKCS12  = 1;
  public static final int SDT_PKCS11  = 2;
  public static final int SDT_CAPI    = 3;

  /**
   * Delimiter used in strings with CAPI parameters.
   */
  public static final String PKIMGR_CAPI_PARAMS_DELIMITER  = "|";
}
