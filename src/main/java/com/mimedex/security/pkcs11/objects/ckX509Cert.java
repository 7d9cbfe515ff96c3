/*
 * X.509 certificate object, which passes CKC_X_509 as the certificate type for an existing handle.
 */
package com.mimedex.security.pkcs11.objects;

import com.mimedex.security.pkcs11.ckCore.ckCertificateType;
import com.mimedex.security.pkcs11.ckCore.ckSession;

import java.io.Serializable;

public class ckX509Cert extends ckCertificate
  implements Serializable
{
  public ckX509Cert(ckSession _session, int _handle)
  {
    super(_session, _handle, ckCertificateType.CKC_X_509);
  }
}
