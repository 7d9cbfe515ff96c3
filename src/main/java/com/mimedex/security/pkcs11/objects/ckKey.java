/*
 * Builds key objects on top of ckObject: the constructors pass the session and optional handle
 * through, and m_iKeyType starts at -1.
 */
package com.mimedex.security.pkcs11.objects;

import com.mimedex.security.pkcs11.ckCore.ckSession;

import java.io.Serializable;

public class ckKey extends ckObject
  implements Serializable
{
  protected int m_iKeyType = -1;

  public ckKey(ckSession _session)
  {
    super(_session);
  }

  public ckKey(ckSession _session, int _handle)
  {
    super(_session, _handle);
  }
}
