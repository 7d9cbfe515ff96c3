/*
 * Wraps a DSA public key object on the token, reached through a session by its handle, with key
 * type DSA.
 */
package com.mimedex.security.pkcs11.objects;

import com.mimedex.security.pkcs11.ckCore.ckKeyType;
import com.mimedex.security.pkcs11.ckCore.ckSession;

import java.io.Serializable;

public class ckDSAPublicKey extends ckPublicKey
  implements Serializable
{
  public ckDSAPublicKey(ckSession _session, int _handle)
  {
    super(_session, _handle);
    this.m_iKeyType = ckKeyType.CKK_DSA;
  }
}
