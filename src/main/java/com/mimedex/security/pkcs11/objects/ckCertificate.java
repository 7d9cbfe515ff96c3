/*
 * Wraps a certificate object on the token, reached through a session by its handle.
 */
package com.mimedex.security.pkcs11.objects;

import com.mimedex.security.pkcs11.ckCore.ckSession;

import java.io.Serializable;

public class ckCertificate extends ckObject
  implements Serializable
{
  protected int m_iCertType;

  public ckCertificate(ckSession _session, int _handle, int _certType)
  {
    super(_session, _handle);
    // Replaces ckObject's CKO_UNDEFINED class.
    this.m_iObjClass = CKO_CERTIFICATE;
    this.m_iCertType = _certType;
  }
}
