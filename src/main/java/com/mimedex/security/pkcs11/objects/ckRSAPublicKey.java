/*
 * RSA public key that only tags its key type as CKK_RSA. Every operation falls through to the
 * throwing ckPublicKey versions.
 */
package com.mimedex.security.pkcs11.objects;

import com.mimedex.security.pkcs11.ckCore.ckKeyType;
import com.mimedex.security.pkcs11.ckCore.ckSession;

import java.io.Serializable;

public class ckRSAPublicKey extends ckPublicKey
  implements Serializable
{
  public ckRSAPublicKey(ckSession _session)
  {
    super(_session);
    this.m_iKeyType = ckKeyType.CKK_RSA;
  }

  public ckRSAPublicKey(ckSession _session, int _handle)
  {
    super(_session, _handle);
    this.m_iKeyType = ckKeyType.CKK_RSA;
  }
}
