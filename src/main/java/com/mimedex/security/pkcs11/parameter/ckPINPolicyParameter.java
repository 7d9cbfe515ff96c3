/*
 * Parameter of type 100 that carries a policy signature. The array is stored and returned as
 * given, without copying.
 */
package com.mimedex.security.pkcs11.parameter;

public class ckPINPolicyParameter extends ckParameter
{
  protected byte[] policySignature;
  protected static final int _PARAM_PIN_POLICY = 100;

  public ckPINPolicyParameter(byte[] _policySignature)
  {
    super(_PARAM_PIN_POLICY);
    this.policySignature = _policySignature;
  }

  public byte[] getPolicySignature()
  {
    return this.policySignature;
  }
}
