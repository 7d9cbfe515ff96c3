/*
 * Base class for parameters, each of which carries an integer type code returned by
 * getParameterType. Subclasses pass the code through the int constructor; codes 0 to 12 are
 * declared here, and ckPINPolicyParameter uses 100.
 */
package com.mimedex.security.pkcs11.parameter;

public abstract class ckParameter
{
  protected static final int _PARAM_ByteArray = 0;

  protected static final int _PARAM_EXTRACT = 1;

  protected static final int _PARAM_KEA_DERIVE = 2;

  protected static final int _PARAM_KEY_WRAP_SET_OAEP = 3;

  protected static final int _PARAM_MAC_GENERAL = 4;

  protected static final int _PARAM_PBE = 5;

  protected static final int _PARAM_RC2_CBC = 6;

  protected static final int _PARAM_RC2_MAC_GENERAL = 7;

  protected static final int _PARAM_RC2 = 8;

  protected static final int _PARAM_RC5_CBC = 9;

  protected static final int _PARAM_RC5_MAC_GENERAL = 10;

  protected static final int _PARAM_RC5 = 11;

  protected static final int _PARAM_VERSION = 12;

  protected static final int _PARAM_Undefined = -1;
  /**
   * Stays -1 (_PARAM_Undefined) when the no-argument constructor is used.
   */
  protected int JNI_type;

  public ckParameter()
  {
    this.JNI_type = _PARAM_Undefined;
  }

  public int getParameterType() {
    return this.JNI_type;
  }

  public ckParameter(int type) {
    this.JNI_type = type;
  }
}
