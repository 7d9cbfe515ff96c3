package com.mimedex.security.device;

import com.mimedex.security.cryptoapi.CAPIHandler;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

/**
 * CAPIDevice handles devices that implement the Crypto API.
 * The signing certificate is taken from the "My" Certificate Store by
 * issuer name and serial number.
 **/

public class CAPIDevice extends CryptoDevice
{
   /* Random number generator used for tasks */
   private static SecureRandom rand;

   // holds the name of the issuer used to get the certificate from the "My" Store
   private String m_szIssuerName;

   // holds the serial number used to get the certificate from the "My" Store
   private String m_szSerialNumber;

   // Holds the Certificate of the current signing certificate
   private X509Certificate m_certificate;

   // used for data encryption and signature mechanisms using the CAPIHandler utility class
   private CAPIHandler m_capiHandler;

   /* Static initializer that sets up the random number generator */
   static
   {
      try
      {
         try
         {
            rand = SecureRandom.getInstance("SHA1PRNG");
         }
         catch (Exception ex)
         {
            rand = SecureRandom.getInstance("BBS");
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();

         rand = null;
      }
   }

   /**
    * Sets the CAPI handler's internal data.
    *
    * @param szIssuerName The name of the certificate's issuer.
    * @param szSerialNumber The serial number of the certificate-to use-from the "My" Store.
    */
   public void setVaultInfo(String szIssuerName, String szSerialNumber)
   throws Exception
   {
      m_capiHandler = CAPIHandler.getInstance(true);

      // get the Certificate from the system - needed for other calls
      m_certificate = m_capiHandler.getCertificateFromSystem(szIssuerName, szSerialNumber);

      m_szIssuerName = szIssuerName;

      m_szSerialNumber = szSerialNumber;
   }

   /**
    * Generates an initialization block or nonce.
    *
    * @exception Exception if no random number generator is defined
    */
   public byte[] generateIV()
   throws Exception
   {
      return generateIV(null);
   }

   /**
    * Generates an initialization block or nonce.
    * AES algorithm OIDs get a 16 byte block, all others an 8 byte block.
    * @param szAlgorithmOID the algorithm the block is meant for, may be null
    * @exception IllegalStateException if no random number generator is defined
    */
   public byte[] generateIV(String szAlgorithmOID)
   throws CryptoDevException
   {
      byte[] result;

      if (rand == null)
         throw new IllegalStateException("random number generator not initialized for VirtualDevice");

      if (szAlgorithmOID != null && szAlgorithmOID.startsWith("2.16.840.1.101.3.4.1"))
         result = new byte[16];
      else
         result = new byte[8];

      rand.nextBytes(result);

      return result;
   }

   /**
    * Generate the signature on specific data
    *
    * @param tbsData The data to sign.
    * @return The generated signature.
    */
   public byte[] signData(byte[] tbsData, String szAlgorithmOID)
   throws Exception
   {
      byte[] outBuffer = m_capiHandler.signParseData(tbsData, m_szIssuerName, m_szSerialNumber, szAlgorithmOID);
      
      return outBuffer;
   }

   /**
    * Return the device's certificate
    *
    * @return the device's certificate
    */
   public X509Certificate getCert()
   {
      return m_certificate;
   }

   /**
    * Unwrap a symmetric session key wrapped with a public key
    * by the device's keypair
    *
    * @param wrappedKey The wrapped symmetric key.
    * @param szAlgorithmOID The algorithm being used.
    * @exception java.lang.NoSuchMethodException This method is not supported by this device
    */
   public byte[ ] unwrapKey(byte wrappedKey[], String szAlgorithmOID)
       throws Exception
   {
      throw new NoSuchMethodException("method not supported by this device");
   }


   /**
    * Close the device
    *
    */
   public void close()
   throws Exception
   {

   }

}
