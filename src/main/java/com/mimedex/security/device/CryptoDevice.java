package com.mimedex.security.device;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.nist.NISTObjectIdentifiers;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.pkcs.RC2CBCParameter;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptoDevice represents the functionality of a security token providing crypographic functions.
 * Although the notion of key-pair is important for all the methods present in {@link PrivateKeyCryptoDevice}
 * the fact that the security device is hosting a key-pair, is not fundamental for {@link CryptoDevice}.
 */
public abstract class CryptoDevice
{
  /**
   * Any unknown errors.
   */
  public static final int E_OPERATION_FAILED = 0;
  /**
   * Default security middleware has no device available at present
   */
  public static final int E_DEVICE_NOT_FOUND = 1;

  /**
   * The default security middleware could not open the secret vault.
   */
  public static final int E_CANT_OPEN_VAULT = 2;

  /**
   * The rc2-block cipher with a 32 bit key.
   */
  protected static final int RC2_32 = 32;
  /**
   * The rc2-block cipher with a 40 bit key.
   */
  protected static final int RC2_40 = 40;
  /**
   * The rc2-block cipher with a 64 bit key.
   */
  protected static final int RC2_64 = 64;
  /**
   * The rc2-block cipher with a 128 bit key.
   */
  protected static final int RC2_128 = 128;

  /**
   * Generate a symmetric session key for the given algorithm.
   * @param szAlgorithmOID
   * @return the generated symmetric key
   * @throws Exception
   */
  public SecretKey generateSessionKey(String szAlgorithmOID)
    throws Exception
  {
    // Passing no keySpec makes the DESede branch generate a random key.
    return generateSessionKey(szAlgorithmOID, null);
  }

  /**
   * See sibling {@link #generateSessionKey(String)}.
   * For DESede a given keySpec is used to derive the key instead of generating a random one.
   * @param szAlgorithmOID
   * @return the generated symmetric key
   * @throws Exception
   */
  public SecretKey generateSessionKey(
    String szAlgorithmOID, KeySpec aKeySpec)
    throws Exception
  {
    SecretKey skeyKey;

    // Checked up front because the prefix test below would be the first call to dereference the
    // OID.
    if(szAlgorithmOID == null)
      throw new NullPointerException("szAlgorithmOID cannot be null");
    // A supplied keySpec is used only for DESede; every other branch ignores it.
    if(PKCSObjectIdentifiers.des_EDE3_CBC.getId().equals(szAlgorithmOID))
     if(aKeySpec != null) {
       SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
       skeyKey = skf.generateSecret(aKeySpec);
     } else
      skeyKey = KeyGenerator.getInstance("DESede").generateKey();
    else if(PKCSObjectIdentifiers.idea_CBC.getId().equals(szAlgorithmOID))
      skeyKey = KeyGenerator.getInstance("IDEA").generateKey();
    else if(PKCSObjectIdentifiers.idea_XEX3_CBC.getId().equals(szAlgorithmOID))
      skeyKey = KeyGenerator.getInstance("IDEA_XEX3").generateKey();
    else if(szAlgorithmOID.startsWith("2.16.840.1.101.3.4.1"))
    {
      KeyGenerator kgAes = KeyGenerator.getInstance("AES");
      // Only the three CBC identifiers are accepted under this prefix, and the key size follows
      // the OID, for example 256 bits for id_aes256_CBC.
      if (NISTObjectIdentifiers.id_aes256_CBC.getId().equals(szAlgorithmOID))
        kgAes.init(256);
      else if (NISTObjectIdentifiers.id_aes192_CBC.getId().equals(szAlgorithmOID))
        kgAes.init(192);
      else if (NISTObjectIdentifiers.id_aes128_CBC.getId().equals(szAlgorithmOID))
        kgAes.init(128);
      else
        throw new IllegalArgumentException(
          "unsupported AES cipher - " + szAlgorithmOID);

      skeyKey = kgAes.generateKey();
    } else {
      // Any other OID is passed to the JCE unchanged as an algorithm name.
      skeyKey = KeyGenerator.getInstance(szAlgorithmOID).generateKey();
    }

    return skeyKey;
  } // generateSessionKey

  /**
   * Return a device's random initialization number, used for encrypt/decrypt.
   *
   * @return a random initialization vector.
   */
  public byte[ ] generateIV()
    throws Exception
  {
    // The no-argument form always throws, so the inherited generateIV(String) fails unless a
    // subclass overrides one of the two.
    throw new UnsupportedOperationException("this method has been deprecated");
  } // generateIV

  /**
   * Return a device's random initialization number, used for encrypt/decrypt.
   * Ciphers used with a CBC mode should override this method,for the others this call is equivalent with inherited generateIV()
   *
   * @return a random initialization vector.
   */
  public byte[ ] generateIV(String szAlgorithmOID)
    throws CryptoDevException
  {
    try
    {
      return generateIV();
    } catch(CryptoDevException cdex)
    {
      // Rethrown as is so its error code survives; every other exception is wrapped with
      // E_OPERATION_FAILED.
      throw cdex;
    } catch(Exception ex)
    {
      throw new CryptoDevException(ex.toString(),
                                   E_OPERATION_FAILED);
    }
  }

  /**
   * Digest data.
   *
   * @return the digest message.
   */
  public byte[ ] digestData(byte[ ] aDataToDigest, String szHashAlgorithmOID)
    throws Exception
  {
    MessageDigest md;

    // Each comparison calls equals on the constant, so a null OID skips every branch and reaches
    // the final getInstance.
    if(X509ObjectIdentifiers.id_SHA1.getId().equals(szHashAlgorithmOID))
      md = MessageDigest.getInstance("SHA1");
    else if(PKCSObjectIdentifiers.md5.getId().equals(szHashAlgorithmOID))
      md = MessageDigest.getInstance("MD5");
    else if(X509ObjectIdentifiers.ripemd160.getId().equals(szHashAlgorithmOID))
      md = MessageDigest.getInstance("RIPEMD160");
    else if(NISTObjectIdentifiers.id_sha256.getId().equals(szHashAlgorithmOID))
      md = MessageDigest.getInstance("SHA-256");
    else if(NISTObjectIdentifiers.id_sha384.getId().equals(szHashAlgorithmOID))
      md = MessageDigest.getInstance("SHA-384");
    else if(NISTObjectIdentifiers.id_sha512.getId().equals(szHashAlgorithmOID))
      md = MessageDigest.getInstance("SHA-512");
    else
      md = MessageDigest.getInstance(szHashAlgorithmOID);

    md.update(aDataToDigest);

    return md.digest();
  } // digestData

  /**
   * Sign a data.
   *
   * @param aDataToSign the data to sign.
   * @param szHashAlgorithmOID the cipher used to generate the signature
   * @return the signature or null if the signature generation fails.
   * @exception Exception in case of failure
   */
  public abstract byte[ ] signData(
    byte[ ] aDataToSign, String szHashAlgorithmOID)
    throws Exception;

  /**
   * Verify a signature.
   *
   * @param aSignedData the data to verify the signature on.
   * @param pkPublicKey the public key to be used for the verification.
   * @param aSignature the signature to verify.
   * @param algorithm the algorithm that was used to generate the signature.
   * @return true if signature verification was ok.
   */
  public boolean verifyData(byte[ ] aSignedData,
                            PublicKey pkPublicKey,
                            byte[ ] aSignature,
                            String algorithm)
  throws Exception
  {
    Signature sig;

    // An OID not listed here is handed to the JCA as a signature algorithm name, so a JCA name can
    // be passed instead of an OID.
    if(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId().equals(algorithm))
      sig = Signature.getInstance("SHA1withRSA");
    else if(PKCSObjectIdentifiers.md5WithRSAEncryption.getId().
            equals(algorithm))
      sig = Signature.getInstance("MD5withRSA");
    else if(X509ObjectIdentifiers.ripemd160WithRSAEncryption.getId().
            equals(algorithm))
      sig = Signature.getInstance("RIPEMD160withRSA");
    else if(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId().
            equals(algorithm))
      sig = Signature.getInstance("SHA256withRSA");
    else if(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId().
            equals(algorithm))
      sig = Signature.getInstance("SHA384withRSA");
    else if(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId().
            equals(algorithm))
      sig = Signature.getInstance("SHA512withRSA");
    else
      sig = Signature.getInstance(algorithm);

    sig.initVerify(pkPublicKey);

    sig.update(aSignedData);

    return sig.verify(aSignature);

  } // verifyData

  /**
   * Wrap a symmetric session key with a public key
   *
   * @param skeyKey the symmetric key to wrap.
   * @param pkPublicKey the public key used to wrap the session key.
   * @param algorithm Name of the algorithm that this key will be used with
   * @return the wrapped key.
   */
  public byte[ ] wrapKey(SecretKey skeyKey,
                         PublicKey pkPublicKey,
                         String algorithm)
   throws Exception
  {
    Cipher ciphCipher;

    if(PKCSObjectIdentifiers.rsaEncryption.getId().equals(algorithm))
    {
      // With a provider named JCRYPTO registered, plain RSA is requested and no padding is named
      // explicitly.
      if (Security.getProvider("JCRYPTO") != null) {
        ciphCipher = Cipher.getInstance("RSA");
      }else
      try
      {
        // Otherwise the provider "BC" is tried first; if it is absent or refuses the
        // transformation, the same transformation is tried with any provider, and plain RSA is the
        // last resort.
        ciphCipher = Cipher.getInstance("RSA/NONE/PKCS1PADDING","BC");
      }
      catch(Exception exc)
      {
        try
        {
          ciphCipher = Cipher.getInstance("RSA/NONE/PKCS1PADDING");
        }
        catch(Exception exc2)
        {
          ciphCipher = Cipher.getInstance("RSA");
        }
      }
    } else {
      // Any other value is handed to the JCE unchanged as a transformation name.
      ciphCipher = Cipher.getInstance(algorithm);
    }
    ciphCipher.init(Cipher.ENCRYPT_MODE, pkPublicKey);

    // Only the raw encoded key bytes are encrypted, so the key algorithm is not part of the output
    // and the unwrapping side has to know it.
    return ciphCipher.doFinal(skeyKey.getEncoded());
  } // wrapKey

  /**
   * Unwrap a symmetric session key wrapped with a public key
   * by the device's keypair.
   *
   * @param abWrappedKey the wrapped symmetric key to unwrap.
   * @param szAlgorithm the algorithm used to wrap the key.
   * @return whatever the cipher used to wrap the key generated
   * actually decoded from the inputted wrapped key
   */
  public abstract byte[ ] unwrapKey(byte[ ] abWrappedKey,
                                    String szAlgorithm)
  throws Exception;

  /**
   * Encrypt data using a symmetric session key.
   *
   * @param skeyKey the symmetric key to decrypt with.
   * @param aInitVector the initialization vector to be used in the encryption
   *        operation.
   * @param aPlainData the plain data to be encrypted using the key
   * @param algorithm the cipher to use in the encryption
   * @return the encrypted (enciphered) data.
   * @exception Exception in case of failure
   */
  public byte[ ] encryptData(SecretKey skeyKey,
                             byte[ ] aInitVector,
                             byte[ ] aPlainData,
                             String algorithm)
  throws Exception
  {
    // Null arguments fail before any cipher lookup; the key itself is not checked here.
    if(aInitVector == null)
      throw new NullPointerException("iv cannot be null");
    if(aPlainData == null)
      throw new NullPointerException("data cannot be null");
    if(algorithm == null)
      throw new NullPointerException("szAlgorithmOID cannot be null");

    Cipher ciphCipher;

    // The IDEA_XEX3 branch needs a provider registered as "LC"; without it the JCA throws
    // NoSuchProviderException.
    if(PKCSObjectIdentifiers.des_EDE3_CBC.getId().equals(algorithm))
      ciphCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    else if(PKCSObjectIdentifiers.idea_CBC.getId().equals(algorithm))
      ciphCipher = Cipher.getInstance("IDEA/CBC/PKCS5Padding");
    else if(PKCSObjectIdentifiers.idea_XEX3_CBC.getId().equals(algorithm))
      ciphCipher = Cipher.getInstance("IDEA_XEX3/CBC/PKCS5Padding", "LC");
    else if(algorithm.startsWith("2.16.840.1.101.3.4.1"))
    {
      // All three AES OIDs share one transformation; the length of the given key decides between
      // 128, 192 and 256 bits.
      if(NISTObjectIdentifiers.id_aes128_CBC.getId().equals(algorithm) ||
         NISTObjectIdentifiers.id_aes192_CBC.getId().equals(algorithm) ||
         NISTObjectIdentifiers.id_aes256_CBC.getId().equals(algorithm))
        ciphCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      else
        throw new CryptoDevException(
                    "unsupported AES algorithm type - " + algorithm);
    } else
      ciphCipher = Cipher.getInstance(algorithm);

    // Every branch gets an IV, so a name passed straight through must accept an IvParameterSpec or
    // init fails.
    IvParameterSpec ips = new IvParameterSpec(aInitVector);

    ciphCipher.init(Cipher.ENCRYPT_MODE, skeyKey, ips);

    return ciphCipher.doFinal(aPlainData);
  } // encryptData

  /**
   * Decrypt data using a symmetric session key.
   *
   * @param abSecretKey the symmetric key in byte[] form to decrypt with.
   * @param derParams the DEREncodable object containing the algorithm parameters to be used (eg initialization
   *        vector).
   * @param aEncrData the data to be decrypted.
   *
   */
  public byte[ ] decryptData(byte[ ] abSecretKey,
                             DEREncodable derParams,
                             byte[ ] aEncrData,
                             String algorithm)
  throws Exception
  {
    Cipher ciphCipher = null;
    SecretKey skey = null;
    AlgorithmParameterSpec aps = null;

    if (PKCSObjectIdentifiers.RC2_CBC.getId().equals(algorithm)) {
      // RC2 parameters must arrive as a constructed sequence; any other encodable fails this cast
      // with a ClassCastException.
      RC2CBCParameter rp = new RC2CBCParameter((DERConstructedSequence)derParams);
      // map the RC2 parameter version to the effective key bits
      int iRC2Version = rp.getRC2ParameterVersion().intValue();
      // Rewrites the parameter version into effective key bits: 58 to 128, 65 to 32, 120 to 64 and
      // 160 to 40.
      switch(iRC2Version) {
        case 58:
          iRC2Version = 128;
          break;
        case 65:
          iRC2Version = 32;
          break;
        case 120:
          iRC2Version = 64;
          break;
        case 160:
          iRC2Version = 40;
          break;
        default:
          // Versions of 255 and above are taken as the effective key bits themselves and kept
          // unchanged; any other value missing from the table is rejected.
          if (iRC2Version >= 255)  { //EKB is coded directly
            break;
          } else
          throw new Exception("decryptData: unable to decrypt RC2 with " +
              iRC2Version + " (EKB). 58 (128), 65 (32), 120 (64), 160 (40) supported.");
        }

      ciphCipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
      skey = new SecretKeySpec(abSecretKey, "RC2");
      // The effective key bits come from the mapped version, not from the length of abSecretKey.
      aps = new RC2ParameterSpec(iRC2Version, rp.getIV());
    } else {
      // For every other algorithm the octets are used as the IV and handed to the byte-array
      // overload, which does the null checks and the algorithm lookup.
      if (derParams instanceof ASN1OctetString) {
        return decryptData(
          abSecretKey, ((ASN1OctetString)derParams).getOctets(), aEncrData, algorithm);
      }
      // Null or non-octet parameters for a non-RC2 algorithm end here, even for algorithms the
      // byte-array overload supports.
      throw new Exception("decryptData: unsupported parameters for " + algorithm);
    }

    ciphCipher.init(Cipher.DECRYPT_MODE, skey, aps);

    return ciphCipher.doFinal(aEncrData);
  } // decryptData

  /**
   * Decrypt data using a symmetric session key.
   *
   * @param abSecretKey the symmetric key in byte[] form to decrypt with.
   * @param abInitVector the initialization vector to be used in the decryption operation.
   * @param aEncrData the data to be decrypted.
   *
   */
  public byte[ ] decryptData(byte[ ] abSecretKey,
                             byte[ ] abInitVector,
                             byte[ ] aEncrData,
                             String   szAlgorithm)
  throws Exception
  {
    if(abSecretKey == null)
      throw new NullPointerException("secretKey cannot be null");
    if(aEncrData == null)
      throw new NullPointerException("encrData cannot be null");
    if(szAlgorithm == null)
      throw new NullPointerException("szAlgorithmOID cannot be null");
    if(abInitVector == null)
      throw new NullPointerException("iv cannot be null");

    Cipher ciphCipher;
    SecretKey skey;

    if (PKCSObjectIdentifiers.des_EDE3_CBC.getId().equals(szAlgorithm)) {
      ciphCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
      skey = new SecretKeySpec(abSecretKey, "DESede");
    } else if (PKCSObjectIdentifiers.idea_CBC.getId().equals(szAlgorithm)) {
      ciphCipher = Cipher.getInstance("IDEA/CBC/PKCS5Padding");
      skey = new SecretKeySpec(abSecretKey, "IDEA");
    } else if (PKCSObjectIdentifiers.idea_XEX3_CBC.getId().equals(szAlgorithm)) {
      ciphCipher = Cipher.getInstance("IDEA_XEX3/CBC/PKCS5Padding", "LC");
      skey = new SecretKeySpec(abSecretKey, "IDEA_XEX3");
    } else if(szAlgorithm.startsWith("2.16.840.1.101.3.4.1")) {
      if(NISTObjectIdentifiers.id_aes128_CBC.getId().equals(szAlgorithm) ||
         NISTObjectIdentifiers.id_aes192_CBC.getId().equals(szAlgorithm) ||
         NISTObjectIdentifiers.id_aes256_CBC.getId().equals(szAlgorithm)) {
        ciphCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        skey = new SecretKeySpec(abSecretKey, "AES");
      } else
        throw new CryptoDevException(
                    "unsupported AES algorithm type - " + szAlgorithm);
    } else {
      // The same name serves as both the transformation and the key algorithm.
      ciphCipher = Cipher.getInstance(szAlgorithm);
      skey = new SecretKeySpec(abSecretKey, szAlgorithm);
    }
    // As in encryptData, every algorithm is initialised with an IV.
    AlgorithmParameterSpec aps = new IvParameterSpec(abInitVector);

    ciphCipher.init(Cipher.DECRYPT_MODE, skey, aps);

    return ciphCipher.doFinal(aEncrData);
  } // decryptData

  /**
   * Create a secure random number generator.
   *
   * @return the secure random number generator.
   * @exception IllegalStateException if the random number cannot be generated
   */
  protected SecureRandom createSecureRandom()
  {
    SecureRandom srRandom;

    try
    {
      srRandom = SecureRandom.getInstance("SHA1PRNG");
    } catch(NoSuchAlgorithmException nsaex)
    {
      throw new IllegalStateException(
              "unable to setup random number generator due to - " + nsaex, nsaex);
    }

    return srRandom;
  } // createSecureRandom

  /**
   * A KeyPairFinder iterates over candidate keypairs of a device.
   * For each candidate a matcher is computed; candidates with a non-null matcher are
   * sorted with the finder's comparator and the candidate with the last matcher is selected.
   * The finder can stop the iteration early via {@link #finished(java.util.Map)}.
   */
  protected abstract static class KeyPairFinder<E, S>
  {
    /**
     * Test whether there are other keypairs to check for a match
     * @return whether there are further candidate keypairs available
     */
    public abstract boolean hasNext();
    /**
     * Get the next candidate keypair.
     * @return the next candidate
     */
    public abstract E next();
    /**
     * Compute the matcher of the given candidate.
     * A null matcher means the candidate does not match.
     * An exception thrown here stops the iteration.
     * @param aE the candidate
     * @return the matcher, or null if the candidate does not match
     * @throws java.lang.Exception on failure to compute the matcher
     */
    public abstract S matcher(E aE) throws Exception;
    /**
     * Supply the client with the comparator used for sorting the processed matchers.
     * @return the comparator used for sorting the matchers as they are given by {@link #matcher(Object)}
     */
    public abstract Comparator<S> getComparator();
    /**
     * Finish the iteration.
     * The concrete class may want to provide an early "escape" from the iteration.
     * @param aResult the matches found until now
     * @return true for no further search
     */
    public abstract boolean finished(Map<S, E> aResult);
    public final S getMatcher() {return m_Matcher;}
    /**
     * Written only by findKeyPair, and only when at least one candidate matched.
     */
    S m_Matcher = null;
  } // KeyPairFinder

  /**
   * This method attempts to find a keypair based on the provided finder.
   * Each candidate is supplied by the <code>aCDIter</code> finder.
   * The candidates with a non-null matcher are sorted by the finder's comparator
   * and the one with the last matcher is returned.
   *
   * @param aCDIter a finder over the candidate keypairs of this crypto device
   * @return the selected candidate, or null if none matched
   */
  protected final <R, S> R findKeyPair(
                            KeyPairFinder<R, S> aCDIter)
  throws Exception
  {
    // Matches are keyed by their matcher under the finder's comparator, so two candidates whose
    // matchers compare equal share one entry and the later candidate replaces the earlier one.
    TreeMap<S, R> tmMatches = new TreeMap<S, R>(aCDIter.getComparator());

    // finished() is asked before every candidate, including the first, so a finder can end the
    // search with an empty map and get null back.
    while(aCDIter.hasNext() &&
          ! aCDIter.finished(tmMatches)) //for each keypair in iterator
    {
      R r = aCDIter.next();
      // An exception from matcher() propagates out of findKeyPair and discards the matches
      // gathered so far.
      S match = aCDIter.matcher(r);
      //a null matcher means no match
      if(match != null)
        tmMatches.put(match, r);
    } // while there are keypairs to consider

    // m_Matcher is left untouched when nothing matched, so after a null result getMatcher may
    // still return the matcher of an earlier search.
    if(tmMatches.isEmpty())
      return null;
    
    //the comparator decides which match is selected
    aCDIter.m_Matcher = tmMatches.lastKey();

    // lastKey is the greatest matcher by the comparator; after the call the chosen matcher stays
    // readable through getMatcher.
    return tmMatches.get(aCDIter.getMatcher());
  } // findKeyPair

  /**
   * Return the signer's certificate for whichever key is
   * currently used to sign.
   *
   * @return the signer's certificate.
   */
  public abstract X509Certificate getCert();

  /**
   * Return the chain of certificates for the device.
   *
   * @return the chain of certificates to the root certification authority.
   */
  public X509Certificate[ ] getCertChain()
  {
    // The default chain holds only the signer's certificate; if getCert returns null the array
    // holds one null element.
    return new X509Certificate[ ] {getCert()};
  } // getCertChain

  /**
   * Return a flag weater the device is ready to operate on (able to use the key).
   *
   * @return true if the device is ready, false if it needs unlock or other user action.
   * @param aPropagateCause if there are any exceptions to be caused by the current state of the crypto device
   */
  public boolean isReady(boolean aPropagateCause)
    throws CryptoDevException
  {
    // The default device never needs unlocking, so aPropagateCause has no effect here.
    return true;
  } // isReady

  /**
   * Return the JCA/JCE provider for the device.
   *
   * @return the JCA/JCE provider for the device, null by default.
   */
  public java.security.Provider getProvider()
  {
    return null;
  } // getProvider

  /**
   * Close the device and free all resources.
   *
   * @exception Exception in case of failure
   */
  public abstract void close()
  throws Exception;


  /**
   * The DeviceVisitor marks an interface to be implemented for explorational purposes.
   */
  public static interface DeviceVisitor
  {
  } // DeviceVisitor

  /**
   * Accept a visitor to the device; the default implementation does nothing.
   * @param aVisitor the current visitor
   */
  protected void accept(final DeviceVisitor aVisitor)
  {
    
  }
} //class CryptoDevice
