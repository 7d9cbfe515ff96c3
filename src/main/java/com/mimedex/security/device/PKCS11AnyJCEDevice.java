package com.mimedex.security.device;

import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * PKCS#11 device whose key wrapping falls back to {@link SimpleRSACipher}
 * when the installed JCE providers lack the requested cipher.
 *
 */
public class PKCS11AnyJCEDevice
  extends PKCS11Device
{
  private static final LLogger logger = LLoggerFactory.getLogger(PKCS11AnyJCEDevice.class);

  /**
   * Wraps the given key. In case {@link PKCS11Device#wrapKey(SecretKey, PublicKey, String)}
   * throws a {@link NoSuchAlgorithmException} and the algorithm is RSA encryption,
   * {@link SimpleRSACipher} is used instead.
   *
   * @param aSessionKey the key to wrap
   * @param aPublicKey the public key to use for wrapping
   * @param aAlgorithmOID the algorithm OID to use for wrapping
   * @return the wrapped key
   * @throws Exception if the wrapping fails
   */
  public byte[ ] wrapKey(SecretKey aSessionKey,
                         PublicKey aPublicKey,
                         String aAlgorithmOID)
    throws Exception
  {
    byte[] lResult = null;

    try
    {
      lResult = super.wrapKey(aSessionKey, aPublicKey, aAlgorithmOID);
    }
    catch (Exception e)
    {
      if (e instanceof NoSuchAlgorithmException)
      {
        logger.logApp(3, "super.wrapKey failed,, trying simple RSA.", e);
        if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(aAlgorithmOID))
        {
          SimpleRSACipher simpleCipher = new SimpleRSACipher();

          simpleCipher.init(Cipher.ENCRYPT_MODE, aPublicKey);
          lResult = simpleCipher.doFinal(aSessionKey.getEncoded());
        }
        else {
          throw new IllegalArgumentException("Unsupported cipher: " + aAlgorithmOID);
        }
      }
      else {
        logger.logApp(3, "NOT NoSuchAlgorithmException, throwing higher", e);
        throw e;
      }
    }
    return lResult;
  }
}
