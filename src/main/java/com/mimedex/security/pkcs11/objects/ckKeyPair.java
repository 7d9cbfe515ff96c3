/*
 * Pairs a public and a private key object, fixed at construction and returned as given; either may
 * be null, since nothing checks them.
 */
package com.mimedex.security.pkcs11.objects;

import java.io.Serializable;

public class ckKeyPair
  implements Serializable
{
  private ckPublicKey m_publicKey;
  private ckPrivateKey m_privateKey;

  public ckKeyPair(ckPublicKey _publicKey, ckPrivateKey _privateKey)
  {
    this.m_publicKey = _publicKey;
    this.m_privateKey = _privateKey;
  }

  public ckPublicKey getPublicKey()
  {
    return this.m_publicKey;
  }

  public ckPrivateKey getPrivateKey()
  {
    return this.m_privateKey;
  }
}
