package com.mimedex.security.device;

import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;

import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * BaltPFXAnyJCEDevice implementation of crypto device using PKCS#12 store.
 * 
 * Keys and data are encrypted with any algorithm available through the installed JCA providers.
 */
public class BaltPFXAnyJCEDevice extends BaltPFXDevice
{

    /**
     * Encrypts data using secret key
     * @param symmKey secret key 
     * @param IV initialization vector
     * @param inData data to encrypt
     * @param encryptAlgOID algorithm to use for encryption
     * @exception Exception on general error
     */
    public byte[] encryptData(SecretKey symmKey, byte[] IV, byte[] inData, String encryptAlgOID) throws Exception
    {
        // Every failure, the missing IV included, reaches the caller as CryptoDevException
        // carrying only the original message.
        try
        {
            Cipher cipher = null;
            // Only the 3DES OID is mapped to a named JCA transformation. Every other value goes to
            // Cipher.getInstance unchanged, so it must be a name or alias that some installed
            // provider accepts. Unlike the base class, no provider is named here.
            if (PKCSObjectIdentifiers.des_EDE3_CBC.getId().equals(encryptAlgOID))
            {
                cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            }
            else
            {
                cipher = Cipher.getInstance(encryptAlgOID);
            }
            // The lookup above runs first, so an unknown algorithm is reported before a missing
            // IV.
            if (IV == null)
            {
                throw new Exception("inicialization vector not set");
            }
            IvParameterSpec paramSpec = new IvParameterSpec(IV);
            cipher.init(Cipher.ENCRYPT_MODE, symmKey, paramSpec);
            return cipher.doFinal(inData);
        }
        catch (Exception e)
        {
            logger.logApp(1,"encryptData() failed",e);
            throw new CryptoDevException(e.getMessage());
        }
    }

    /**
     * Decrypts data using secret key
     * @param symmKey secret key 
     * @param IV initialization vector
     * @param encrData encrypted data
     * @param encryptAlgOID algorithm to use for decryption
     * @exception Exception on general error
     */
    public byte[] decryptData(byte[] symmKey, byte[] IV, byte[] encrData, String encryptAlgOID) throws Exception
    {
        try
        {
            SecretKey skey; 
            Cipher cipher = null;
            // The key spec gets the algorithm name its cipher expects. For any other OID, the OID
            // string itself is used as the key algorithm name.
            if (PKCSObjectIdentifiers.des_EDE3_CBC.getId().equals(encryptAlgOID))
            {
                cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                skey = new SecretKeySpec(symmKey, "DESede");
            }
            else if (PKCSObjectIdentifiers.idea_CBC.getId().equals(encryptAlgOID))
            {
                cipher = Cipher.getInstance("IDEA/CBC/PKCS5Padding");
                skey = new SecretKeySpec(symmKey, "IDEA");
            }
            else
            {
                cipher = Cipher.getInstance(encryptAlgOID);
                skey = new SecretKeySpec(symmKey,encryptAlgOID );
            }

            // A null or empty symmKey already fails in SecretKeySpec above, before this IV check.
            if (IV == null)
            {
                throw new IllegalArgumentException("inicialization vector not set");
            }
            IvParameterSpec paramSpec = new IvParameterSpec(IV);
            cipher.init(Cipher.DECRYPT_MODE, skey, paramSpec);
            return cipher.doFinal(encrData);
        }
        catch (Exception e)
        {
            logger.logApp(1,"decryptData() failed",e);
            throw new CryptoDevException(e.getMessage());
        }
    }

    /**
     * Wraps symmetric key using public key
     * @param symmKey secret key to wrap
     * @param publicKey PublicKey object
     * @param encryptAlgOID algorithm to use for encryption
     * @exception Exception on general error
     */
    public byte[] wrapKey(SecretKey symmKey, PublicKey publicKey, String encryptAlgOID) throws Exception
    {
        try
        {
            Cipher cipher;
            // This inner try catches only NoSuchAlgorithmException. Errors from init and doFinal
            // go straight to the outer catch and are never retried with SimpleRSACipher.
            try
            {
                if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(encryptAlgOID))
                {
                    cipher = Cipher.getInstance("RSA");
                }
                else
                {
                    cipher = Cipher.getInstance(encryptAlgOID);
                }
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                return cipher.doFinal(symmKey.getEncoded());
            }
            //fall back to the simple RSA implementation if no provider offers the algorithm
            catch (java.security.NoSuchAlgorithmException e)
            {
                logger.logApp(3,"algorithm unsupported, using simple implementation for RSA",e);
                // Only the RSA OID has a fallback. Any other OID that no provider offers ends up
                // as a CryptoDevException through the outer catch.
                if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(encryptAlgOID))
                {
                    SimpleRSACipher simple = new SimpleRSACipher();
                    simple.init(Cipher.ENCRYPT_MODE, publicKey);
                    return simple.doFinal(symmKey.getEncoded());
                }
                else throw new IllegalArgumentException("Unsupported cipher: " + encryptAlgOID);
            }
        }
        catch (Exception e)
        {
            logger.logApp(1,"wrapKey() failed",e);
            throw new CryptoDevException(e.getMessage());

        }
    }

    /**
     * Unwraps symmetric key using private key
     * @param decrData wrapped key to decrypt
     * @param encryptAlgOID algorithm to use for decryption
     * @exception Exception on general error
     */
    public byte[] unwrapKey(byte[] decrData, String encryptAlgOID) throws Exception
    {
        try
        {
            Cipher cipher;
            try
            {
                if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(encryptAlgOID))
                {
                    cipher = Cipher.getInstance("RSA");
                }
                else
                {
                    cipher = Cipher.getInstance(encryptAlgOID);
                }
                // privateKey is set by setVaultInfo and cleared by close. While it is null, init
                // fails and the call ends in CryptoDevException.
                cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
                return cipher.doFinal(decrData);
            }
            //fall back to the simple RSA implementation if no provider offers the algorithm
            catch (java.security.NoSuchAlgorithmException e)
            {
                logger.logApp(3,"algorithm unsupported, using simple implementation for RSA",e);
                if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(encryptAlgOID))
                {
                    SimpleRSACipher simple = new SimpleRSACipher();
                    simple.init(Cipher.DECRYPT_MODE, this.privateKey);
                    return simple.doFinal(decrData);
                }
                else throw new IllegalArgumentException("Unsupported cipher: " + encryptAlgOID);
            }
        }
        catch (Exception e)
        {
            logger.logApp(1,"unwrapKey() failed",e);
            throw new CryptoDevException(e.getMessage());
        }
    }

    private static final LLogger logger = LLoggerFactory.getLogger(BaltPFXAnyJCEDevice.class);
    /**
     * This runs after BaltPFXDevice's own static initializer and replaces the shared static rand,
     * so once this class is loaded both classes draw from this instance. If it fails, rand becomes
     * null, and generateIV then throws for the base class as well.
     */
    static
    {
        try
        {
            rand = SecureRandom.getInstance("BBS");
            // The seed text is the current time in milliseconds followed by the generator's
            // toString, encoded with the platform default charset.
            rand.setSeed(("" + System.currentTimeMillis() + rand).getBytes());
        }
        catch (Exception e)
        {
            logger.logApp(1,"static initializer failed",e);
            rand = null;
        }
    }
}
