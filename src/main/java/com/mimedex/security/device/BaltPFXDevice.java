package com.mimedex.security.device;

import com.baltimore.jcrypto.utils.Buffer;
import com.baltimore.jcrypto.utils.Utils;
import com.baltimore.jpkiplus.exception.EncodingException;
import com.baltimore.jpkiplus.exception.IncorrectPassphraseException;
import com.baltimore.jpkiplus.pkcs12.PFX;
import com.baltimore.jpkiplus.pkcs7.CertificateChain;
import com.baltimore.jpkiplus.pse.KeyCertPair;
import com.baltimore.jpkiplus.pse.PSEFactory;
import com.baltimore.jpkiplus.pse.PSEInnerContent;
import com.baltimore.jpkiplus.pse.v3.PSE;
import com.baltimore.jpkiplus.pse.v3.PSEKeyPair;
import com.mimedex.asn1.nist.NISTObjectIdentifiers;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.common.util.LUtils;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * BaltPFXDevice base class for Baltimore PFX crypto device implementations.
 *
 */
public class BaltPFXDevice extends PrivateKeyCryptoDevice
{
    /**
     * Error code for wrong possition of key in PFX store
     */
    public static final int E_INVALID_KP_POSITION = 10;

    /**
     * PrivateKey received from PKCS#12
     */
    protected PrivateKey privateKey;

    /**
     * Signing certificate received from PKCS#12 file
     */
    protected X509Certificate signCert;

    /**
     * CertificateChain received from PKCS#12 file
     */
    protected X509Certificate certChain[];

    /**
     * Secure random numbers generator
     */
    protected static SecureRandom rand = null;

    /**
     * Loads signing key from store
     * @param p12FileName filename to store
     * @param passphrase password to load store
     * @exception Exception on general error
     */
    public void setVaultInfo(String p12FileName, String passphrase) throws Exception
    {
        // Position 0 selects the first key pair in the store.
        setVaultInfo(p12FileName, passphrase, 0);
    }
    /**
     * Loads signing key from store
     * @param p12FileName filename to store
     * @param passphrase password to load store
     * @param position position of key in store to be loaded
     * @exception Exception on general error
     */
    public void setVaultInfo(String p12FileName, String passphrase, int position) throws Exception
    {
        // The suffix test is case-sensitive: only names ending in ".pse" are opened as PSE stores,
        // and everything else is parsed as PKCS#12. A null file name throws NullPointerException
        // here, outside any try, so it is not wrapped.
        if (p12FileName.endsWith(".pse"))
        {
            try
            {
                //try to open the PSE store
                PSEInnerContent pseInnerContent = PSEFactory.openPSE(Utils.loadMessage(p12FileName), passphrase);
                KeyCertPair keyCertPairs[] = pseInnerContent.getKeyPairs();
                // Valid positions are 0 to length - 1. An out-of-range position is rethrown
                // unchanged by the CryptoDevException catch below, so the caller still sees
                // E_INVALID_KP_POSITION.
                if (position >= keyCertPairs.length || position < 0) throw new CryptoDevException("invalid keypair/certificate position in store", E_INVALID_KP_POSITION);
                KeyCertPair keyCertPair = keyCertPairs[position];
                // certChain and signCert are assigned before the private key is built. If key
                // construction fails, these fields hold the new values while privateKey keeps its
                // previous one.
                certChain = keyCertPair.getCertificateChain().getCertificates(); //get certificate chain
                signCert = keyCertPair.getCertificateChain().getCertificate();
                // Build private key
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyCertPair.getPrivateKey().getEncoded());
                // The key factory is chosen by the certificate's public key algorithm, so the
                // stored private key must use that same algorithm.
                KeyFactory keyfactory = KeyFactory.getInstance(signCert.getPublicKey().getAlgorithm());
                privateKey = keyfactory.generatePrivate(keySpec);
            }
            catch (EncodingException e)
            {
                // An EncodingException from the factory path leads to a second attempt: the file
                // is read again and parsed with the v3 PSE class.
                try
                {
                    //fall back to the v3 PSE store format
                    byte[] pse = Utils.loadMessage(p12FileName);
                    // Open Preferred Store
                    PSE preferredStore;
                    Buffer passBuffer = new Buffer(passphrase);
                    preferredStore = new PSE(passBuffer, pse);
                    // Check the requested key pair position
                    int numOfKPs = preferredStore.getNumberOfKeyPairs();
                    // Same position rule as the first path.
                    if (position >= numOfKPs || position < 0) throw new CryptoDevException("invalid keypair/certificate position in store", E_INVALID_KP_POSITION);
                    PSEKeyPair psePair = preferredStore.getKeyPair(position);
                    // Here the chain comes from the store as a whole, while signCert comes from
                    // the selected key pair.
                    certChain = preferredStore.getCertChain().getCertificates(); //get certificate chain
                    signCert = (X509Certificate) psePair.getCertificate();
                    PublicKey pk = signCert.getPublicKey(); // Get the public key
                    KeyFactory keyfactory = KeyFactory.getInstance(pk.getAlgorithm());
                    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(psePair.getSecret());
                    privateKey = keyfactory.generatePrivate(keySpec);
                }
                catch (CryptoDevException e2)
                {
                    // Position errors pass through untouched. Any other failure of the fallback is
                    // reported as IncorrectPassphraseException.
                    throw e2;
                }
                catch (Exception e1)
                {
                    logger.logApp(1, "PSE open failed", e1);
                    // An exception thrown inside a catch block is not caught by the sibling catch
                    // clauses of the same try, so this IncorrectPassphraseException reaches the
                    // caller as is.
                    throw new IncorrectPassphraseException(e1.toString());
                }
            }
            catch (CryptoDevException e)
            {
                throw e;
            }
            catch (IOException ioe)
            {
                // An IOException maps to E_DEVICE_NOT_FOUND and any other failure to
                // E_CANT_OPEN_VAULT. The messages point at the file name and the password
                // respectively.
                throw new CryptoDevException("There was problem reading PSE file. Check filename. (" + ioe + ").",E_DEVICE_NOT_FOUND);
            }
            catch (Exception e)
            {
                logger.logApp(1, "PSE open failed", e);
                throw new CryptoDevException("There was problem reading PSE file. Check password. (" + e + ").",E_CANT_OPEN_VAULT);
            }
        }
        else
        {
            try
            {
                // Open PKCS#12 PFX store
                PFX pfx;
                Buffer passBuffer = new Buffer(passphrase);
                //load store from filename
                pfx = new PFX(passBuffer, LUtils.loadMessage(p12FileName));
                PrivateKey privateKeys[] = pfx.getPrivateKeys();
                // Same position rule as the PSE paths.
                if (position >= privateKeys.length || position < 0) throw new CryptoDevException("invalid keypair/certificate position in store", E_INVALID_KP_POSITION);
                // The chain and the certificate are both looked up by the chosen private key, so
                // all three come from the same entry.
                CertificateChain signingCertChain = pfx.getCertificateChain(privateKeys[position]); //get certificate chain
                certChain = signingCertChain.getCertificates();
                signCert = pfx.getCertificate(privateKeys[position]);
                privateKey = privateKeys[position];
            }
            catch (CryptoDevException e)
            {
                throw e;
            }
            catch (IOException ioe)
            {
                throw new CryptoDevException("There was problem reading PKCS#12 file. Check filename. (" + ioe + ").",E_DEVICE_NOT_FOUND);
            }
            catch (Exception e)
            {
                logger.logApp(1, "PFX open failed", e);
                throw new CryptoDevException("There was problem reading PKCS#12 file. Check password. (" + e + ").",E_CANT_OPEN_VAULT);
            }

        }
    }

    /**
     * Signs data using specified algorithm OID
     * @param inData data to sign
     * @param signAlgOID algorithm OID.
     * @exception Exception on general error
     */
    public byte[] signData(byte[] inData, String signAlgOID) throws Exception
    {
        try
        {
            // Every signature is requested from the provider "JCRYPTO". If that provider is not
            // installed, getInstance throws and the caller gets CryptoDevException. Unknown OIDs
            // are passed to that provider as algorithm names.
            Signature sign;

            //map known OIDs to JCRYPTO algorithm names
            if (PKCSObjectIdentifiers.sha1WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("SHA1withRSA","JCRYPTO");
            else if (PKCSObjectIdentifiers.md5WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("MD5withRSA","JCRYPTO");
            else if (PKCSObjectIdentifiers.md2WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("MD2withRSA","JCRYPTO");
            else if (X509ObjectIdentifiers.ripemd160WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("RIPEMD160withRSA","JCRYPTO");
            else if (PKCSObjectIdentifiers.sha256WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("SHA256withRSA","JCRYPTO");
            else if (PKCSObjectIdentifiers.sha384WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("SHA384withRSA","JCRYPTO");
            else if (PKCSObjectIdentifiers.sha512WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("SHA512withRSA","JCRYPTO");
            else
                sign = Signature.getInstance(signAlgOID,"JCRYPTO");

            // This needs the key loaded by setVaultInfo; it is null before loading and after
            // close.
            sign.initSign(privateKey);
            sign.update(inData);
            return sign.sign();
        }
        catch (Exception e)
        {
            logger.logApp(1, "signData() failed", e);
            throw new CryptoDevException(e.getMessage());
        }
    }

    /**
     * Verifys signature of specified data
     * @param hashedData data signed
     * @param publicKey public key
     * @param signatureToVeryfy signature
     * @param signAlgOID signing algorithm OID
     * @exception Exception on general error
     */
    public boolean verifyData(byte[] hashedData, PublicKey publicKey, byte[] signatureToVeryfy, String signAlgOID) throws Exception
    {
        try
        {
            Signature sign;

            // The same OID table as signData. Keep the two in step so that verification accepts
            // every algorithm signing can produce.
            if (PKCSObjectIdentifiers.sha1WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("SHA1withRSA","JCRYPTO");
            else if (PKCSObjectIdentifiers.md5WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("MD5withRSA","JCRYPTO");
            else if (PKCSObjectIdentifiers.md2WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("MD2withRSA","JCRYPTO");
            else if (X509ObjectIdentifiers.ripemd160WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("RIPEMD160withRSA","JCRYPTO");
            else if (PKCSObjectIdentifiers.sha256WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("SHA256withRSA","JCRYPTO");
            else if (PKCSObjectIdentifiers.sha384WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("SHA384withRSA","JCRYPTO");
            else if (PKCSObjectIdentifiers.sha512WithRSAEncryption.getId().equals(signAlgOID))
                sign = Signature.getInstance("SHA512withRSA","JCRYPTO");
            else
                sign = Signature.getInstance(signAlgOID,"JCRYPTO");

            // hashedData goes through update and is hashed by the chosen algorithm. It must
            // therefore be the same raw data that signData signed, not a digest of it.
            sign.initVerify(publicKey);
            sign.update(hashedData);
            // A signature that does not match returns false, while a malformed signature or a bad
            // key ends in CryptoDevException.
            return sign.verify(signatureToVeryfy);
        }
        catch (Exception e)
        {
            logger.logApp(1,"verifyData() failed",e);
            throw new CryptoDevException(e.getMessage());
        }
    }

    /**
     * Computes digest of specified data using specified digest algorithm
     * @param inData data to digest
     * @param digestAlgOID digest algorithm OID
     * @exception Exception on general error
     */
    public byte[] digestData(byte[] inData, String digestAlgOID) throws Exception
    {
        try
        {
            MessageDigest dig;

            // Digests are also requested only from "JCRYPTO". Unknown OIDs are passed to it as
            // algorithm names.
            if (X509ObjectIdentifiers.id_SHA1.getId().equals(digestAlgOID))
                dig = MessageDigest.getInstance("SHA1","JCRYPTO");
            else if (PKCSObjectIdentifiers.md5.getId().equals(digestAlgOID))
                dig = MessageDigest.getInstance("MD5","JCRYPTO");
            else if (PKCSObjectIdentifiers.md2.getId().equals(digestAlgOID))
                dig = MessageDigest.getInstance("MD2","JCRYPTO");
            else if (X509ObjectIdentifiers.ripemd160.getId().equals(digestAlgOID))
                dig = MessageDigest.getInstance("RIPEMD160","JCRYPTO");
            else if (NISTObjectIdentifiers.id_sha256.getId().equals(digestAlgOID))
                dig = MessageDigest.getInstance("SHA-256","JCRYPTO");
            else if (NISTObjectIdentifiers.id_sha384.getId().equals(digestAlgOID))
                dig = MessageDigest.getInstance("SHA-384","JCRYPTO");
            else if (NISTObjectIdentifiers.id_sha512.getId().equals(digestAlgOID))
                dig = MessageDigest.getInstance("SHA-512","JCRYPTO");
            else
                dig = MessageDigest.getInstance(digestAlgOID,"JCRYPTO");

            dig.update(inData);
            return dig.digest();
        }
        catch (Exception e)
        {
            logger.logApp(1,"digestData() failed",e);
            throw new CryptoDevException(e.getMessage());
        }
    }

    /**
     * Generates random initialization vector using implicitly size of 8 bytes.
     * @return randomly filled array of bytes
     * @exception Exception on general error
     */
    public byte[] generateIV() throws Exception
    {
        // A null OID always yields an 8-byte IV.
        return generateIV(null);
    }

    /**
     * Generates random initialization vector: 16 bytes if algorithmOID lies under the AES arc
     * 2.16.840.1.101.3.4.1, 8 bytes otherwise.
     * @return randomly filled array of bytes
     * @exception CryptoDevException on general error
     */
    public byte[] generateIV(String algorithmOID) throws CryptoDevException
    {
        // rand is null when the static initializer failed. This check throws an unchecked
        // IllegalStateException, which is not wrapped in CryptoDevException.
        if (rand == null) throw new IllegalStateException("random number generator not initialized for VirtualDevice");
        byte[] iv;
        //AES algorithms
        if (algorithmOID != null && algorithmOID.startsWith("2.16.840.1.101.3.4.1"))
            iv = new byte[16];
        else
            iv = new byte[8];
        rand.nextBytes(iv);
        return iv;
    }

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
        try
        {
            Cipher cipher = null;
            // Only 3DES is pinned to the "JCRYPTO" provider. Any other OID is resolved by
            // whichever installed provider offers it.
            if (PKCSObjectIdentifiers.des_EDE3_CBC.getId().equals(encryptAlgOID))
            {
                cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding","JCRYPTO");
            }
            else
            {
                cipher = Cipher.getInstance(encryptAlgOID);
            }
            // The cipher lookup runs first, so an unknown algorithm is reported before a missing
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
            // The key arrives as raw bytes, as returned by unwrapKey, and is rebuilt here under
            // the name the cipher expects. Only 3DES is pinned to "JCRYPTO"; IDEA and other OIDs
            // may come from any provider.
            if (PKCSObjectIdentifiers.des_EDE3_CBC.getId().equals(encryptAlgOID))
            {
                cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding","JCRYPTO");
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
                skey = new SecretKeySpec(symmKey, encryptAlgOID);
            }

            // A null or empty key already fails in SecretKeySpec above, before this IV check.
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
            // The raw bytes from getEncoded are encrypted, so unwrapKey returns bytes that
            // decryptData accepts as its key. Only the RSA OID is pinned to "JCRYPTO" here.
            if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(encryptAlgOID))
            {
                cipher = Cipher.getInstance("RSA","JCRYPTO");
            }
            else
            {
                cipher = Cipher.getInstance(encryptAlgOID);
            }
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(symmKey.getEncoded());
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
            // Unlike wrapKey, this method requests every algorithm, not only RSA, from "JCRYPTO".
            if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(encryptAlgOID))
            {
                cipher = Cipher.getInstance("RSA","JCRYPTO");
            }
            else
            {
                cipher = Cipher.getInstance(encryptAlgOID,"JCRYPTO");
            }
            cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
            return cipher.doFinal(decrData);
        }
        catch (Exception e)
        {
            logger.logApp(1,"unwrapKey() failed",e);
            throw new CryptoDevException(e.getMessage());
        }
    }

    /**
     * Returns loaded signing PKCS12 store signing private key
     * @return loaded signing PKCS12 store signing private key
     */
    public PrivateKey getPrivateKey()
    {
        // These getters return the field itself, so the array from getCertChain is shared with
        // this device.
        return privateKey;
    }

    /**
     * Returns loaded signing PKCS12 store signing X509 certificate
     * @return loaded signing PKCS12 store signing X509 certificate
     */
    public X509Certificate getCert()
    {
        return signCert;
    }

    /**
     * Returns loaded certificate chain from PKCS12 store.
     * @return loaded certificate chain from PKCS12 store.
     */
    public X509Certificate[] getCertChain()
    {
        return certChain;
    }

    /**
     * Closes PKCS12 crypto device
     */
    public void close() throws Exception
    {
        // certChain is left as it is, so getCertChain still returns the last loaded chain after
        // close.
        privateKey = null;
        signCert = null;
    }

    private static final LLogger logger = LLoggerFactory.getLogger(BaltPFXDevice.class);
    /**
     * rand is static, so every instance shares one generator. If it cannot be created, rand stays
     * null and generateIV throws.
     */
    static
    {
        try
        {
            rand = SecureRandom.getInstance("BBS");
            // The seed text is the current time in milliseconds followed by the generator's
            // toString, encoded with the platform default charset.
            rand.setSeed(new String("" + System.currentTimeMillis() + rand).getBytes());
        }
        catch (Exception e)
        {
            logger.logApp(1,"static initializer failed",e);
            rand = null;
        }
    }
}
