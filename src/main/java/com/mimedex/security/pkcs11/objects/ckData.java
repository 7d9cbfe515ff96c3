/*
 * Wraps a token data object, reached through a session by its handle, with class CKO_DATA.
 */
package com.mimedex.security.pkcs11.objects;

import com.mimedex.security.pkcs11.ckCore.ckSession;

import java.io.Serializable;

public class ckData extends ckObject
  implements Serializable
{
  public ckData(ckSession _session, int _handle)
  {
    super(_session, _handle);
    this.m_iObjClass = CKO_DATA;
  }
}
