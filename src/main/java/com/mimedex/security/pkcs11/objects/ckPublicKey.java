/*
 * Base class for public key objects: encrypt, verify, the multi-part verify calls and wrap all
 * throw ckException with CKR_FUNCTION_NOT_SUPPORTED. Subclasses override what their key type
 * supports. Unlike ckPrivateKey, the constructors here leave the object class as the superclass
 * set it. ckRSAPublicKey adds no overrides, so each of these calls still throws for an RSA public
 * key.
 */
package com.mimedex.security.pkcs11.objects;

import com.mimedex.security.pkcs11.ckCore.ckSession;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.query.ckMechanism;

import java.io.Serializable;

public class ckPublicKey extends ckKey
  implements Serializable
{
  public ckPublicKey(ckSession _session)
  {
    super(_session);
  }

  public ckPublicKey(ckSession _session, int _handle)
  {
    super(_session, _handle);
  }

  public byte[] encrypt(ckMechanism _mechanism, byte[] _dataToEncrypt)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support encryption.");
  }

  public boolean verify(ckMechanism _mechanism, byte[] _signedData, byte[] _signature)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support verification.");
  }

  /**
   * verifyInit, verifyUpdate and verifyFinal belong to one multi-part sequence, while verify is
   * the one-shot form.
   */
  public boolean verifyFinal(byte[] _signature)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support verification.");
  }

  public void verifyInit(ckMechanism _mech)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support verification.");
  }

  public void verifyUpdate(byte[] _data)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support verification.");
  }

  public byte[] wrap(ckMechanism _mechanism, ckKey _keyToWrap)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support wrapping.");
  }
}
