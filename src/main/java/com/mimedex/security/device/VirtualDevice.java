package com.mimedex.security.device;

import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
Crypto device backed by a private key and certificate held in memory,
signing with Java <code>Signature</code> objects.
*/
public class VirtualDevice
	extends PrivateKeyCryptoDevice
{
	private X509Certificate signCert;
	private X509Certificate[] certChain;
	private PrivateKey privateKey;
	private String provider = "BC";
	/** number generator **/
	private static SecureRandom rand = null;

	/**
	* Initializes random number genaretor
	*/
	static
	{
		try
		{			
			try
			{
                                rand = SecureRandom.getInstance("SHA1PRNG"); 
			}
			catch(Exception javaEx)
			{
                            // If no provider offers BBS either, this exception falls through to
                            // the outer catch below.
                            rand = SecureRandom.getInstance("BBS");
			}
                        rand.nextBytes(new byte[1]); // seeds itself first: the seed below only adds to its own
                        rand.setSeed((new String(""+System.currentTimeMillis()+rand)).getBytes());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A null generator is never retried, so every later generateIV call fails with
			// IllegalStateException; signing and unwrapping still work.
			rand = null;
		}
	}

	/**
	* Sets certificate used for signing.
	*@param cert certificate
	*/
	public void setCert(X509Certificate cert){
		// Replaces any earlier chain with a one-element chain, so setCertChain has to be called
		// after this, not before.
		signCert = cert;
		certChain = new X509Certificate[1];
		certChain[0] = signCert;
	}

	/**
	* Sets certificate chain.
	*@param certChain certificate chain
	*/
	public void setCertChain(X509Certificate[] certChain){
		// Only the chain changes here; getCert still returns the certificate given to setCert.
		this.certChain = certChain;
	}

	/**
	* Sets private key.
	*@param pk private key
	*/
	public void setPrivateKey(PrivateKey pk){
		privateKey = pk;
	}

	/**
	* Sets security provider name for signature creation.
	*@param lcProvider provider name.
	*/
	public void setSecurityProvider(String lcProvider){
		this.provider = lcProvider;
	}


/** 
 * Generates initialization vector to be used with symmetric crypto.  
 * This method generates random IV using SecureRandom ("SHA1PRNG", or "BBS" as fallback)
 * @throws Exception 
 * @return generated initialization vector
 */
	public byte[] generateIV() throws Exception
	{
		return generateIV(null);
	}

/** 
 * Generates initialization vector to be used with symmetric crypto.  
 * This method generates random IV using SecureRandom ("SHA1PRNG", or "BBS" as fallback)
 * @throws Exception 
 * @return generated initialization vector
 */
	public byte[] generateIV(String algorithmOID) throws CryptoDevException
	{
		byte[] generatedIV = null;
		if(rand == null)
		{
			throw new IllegalStateException("random number generator not initialized for VirtualDevice");
		}
		// Any OID under the AES arc, such as 2.16.840.1.101.3.4.1.42, gets 16 bytes, the AES block
		// size. A null or any other OID gets 8, the DES and triple-DES block size.
		if((algorithmOID != null) && (algorithmOID.startsWith("2.16.840.1.101.3.4.1")) )
		{	//used AES
			generatedIV = new byte[16];
		}
		else
		{	//default T3DES
			generatedIV = new byte[8];
		}
		rand.nextBytes(generatedIV);
		
		return generatedIV;
	}
	
	/**
	* signs data
	*/
	public byte[] signData(byte[] data, String algorithmOid) throws Exception{
		
		if(privateKey != null)
		{
			Signature signature;
			if ((PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()).equals(algorithmOid))
			{
				signature = Signature.getInstance("SHA1withRSA", provider);
			}
			else if ((PKCSObjectIdentifiers.md5WithRSAEncryption.getId()).equals(algorithmOid))
			{
				signature = Signature.getInstance("MD5withRSA", provider);
			}
			else if ((PKCSObjectIdentifiers.md2WithRSAEncryption.getId()).equals(algorithmOid))
			{
				signature = Signature.getInstance("MD2withRSA", provider);
			}
			else if ((PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()).equals(algorithmOid))
			{
				// These three SHA-2 variants take no provider argument, so the first installed
				// provider offering the algorithm is used, not the one chosen by
				// setSecurityProvider.
				signature = Signature.getInstance("SHA256withRSA");
			}
			else if ((PKCSObjectIdentifiers.sha384WithRSAEncryption.getId()).equals(algorithmOid))
			{
				signature = Signature.getInstance("SHA384withRSA");
			}
			else if ((PKCSObjectIdentifiers.sha512WithRSAEncryption.getId()).equals(algorithmOid))
			{
				signature = Signature.getInstance("SHA512withRSA");
			}			
			else
			{//default
				// Any other value, including a null OID that matched no branch, is passed on as an
				// algorithm name and looked up without a provider.
				signature = Signature.getInstance(algorithmOid);
			}

			signature.initSign(privateKey);
			signature.update(data);

			return signature.sign();
		}
		else
		{
			// Also reached after close(), because close clears the key.
			throw new NoSuchMethodException("method not supported by this device. Private key is not set.");
		}
	}

	/**
	* method for unwrapping symetric encryption keys with the private key
	* @param wrappedKey array of bytes containing wrapped symetric key
	* @param algorithm algorithm used when unwrapping key
	* @return array of bytes containing unwrapped key
	*/
	public byte[] unwrapKey(byte[] wrappedKey, String algorithm) throws Exception
	{
		if(privateKey != null)
		{
			Cipher cipher = null;
			if(PKCSObjectIdentifiers.rsaEncryption.getId().equals(algorithm))
			{
				// Only the rsaEncryption OID is mapped to a name and uses the configured provider.
				// Any other value is used as a Cipher transformation exactly as given.
				cipher = javax.crypto.Cipher.getInstance("RSA", provider);
			}
			else
			{
				cipher = javax.crypto.Cipher.getInstance(algorithm);
			}
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			return cipher.doFinal(wrappedKey);
		}
		else
		{
			throw new NoSuchMethodException("method not supported by this device. Private key is not set.");
		}
	}

	/** release resources */
	public void close() throws Exception
	{
		privateKey = null;
		signCert = null;
		certChain = null;
	}
	
	/**
	* Obtain <code>PrivateKey</code> used in conjunction with device
	*/
	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}
	/**
	* Obtain <code>X509Certificate</code> beloninging to the device
	*/
	public X509Certificate getCert()
	{
		return signCert;
	}
	/**
	* Obtain chain of certificates beloninging to the device
	*/
	public X509Certificate[] getCertChain()
	{
		return certChain;
	}
}
