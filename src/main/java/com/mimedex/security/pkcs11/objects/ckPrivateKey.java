/*
 * Base class for private key objects, which sets the object class to CKO_PRIVATE_KEY in both
 * constructors. Every operation here (decrypt, derive, unwrap and the one-shot and multi-part
 * signing calls) throws ckException with CKR_FUNCTION_NOT_SUPPORTED. Subclasses override the calls
 * their key type supports, and inherit the throwing version of the rest. ckRSAPrivateKey, for
 * example, still throws for derive and unwrap.
 */
package com.mimedex.security.pkcs11.objects;

import com.mimedex.security.pkcs11.ckCore.ckSession;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.query.ckMechanism;
import com.mimedex.security.pkcs11.templates.ckKeyTemplate;

import java.io.Serializable;

public class ckPrivateKey extends ckKey
  implements Serializable
{
  public ckPrivateKey(ckSession _session)
  {
    super(_session);
    this.m_iObjClass = CKO_PRIVATE_KEY;
  }

  /**
   * Wraps an existing token object identified by _handle rather than an empty one.
   */
  public ckPrivateKey(ckSession _session, int _handle)
  {
    super(_session, _handle);
    this.m_iObjClass = CKO_PRIVATE_KEY;
  }

  public byte[] decrypt(ckMechanism _mechanism, byte[] _dataToDecrypt)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support decryption.");
  }

  public ckKey derive(ckMechanism _mechanism)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support key derivation.");
  }

  public byte[] sign(ckMechanism _mechanism, byte[] _dataToSign)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support signing.");
  }

  /**
   * signInit, signUpdate and signFinal form one multi-part signing sequence, so a subclass that
   * supports signing needs to override all three together.
   */
  public byte[] signFinal()
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support signing.");
  }

  public void signInit(ckMechanism _mechanism)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support signing.");
  }

  public void signUpdate(byte[] _data)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support signing.");
  }

  public ckKey unwrap(ckMechanism _mechanism, byte[] _bytesWrappedKey, ckKeyTemplate _unwrappingKeyTemplate)
    throws ckException
  {
    throw new ckException(ckException.CKR_FUNCTION_NOT_SUPPORTED, "The object does not support unwrapping.");
  }
}
