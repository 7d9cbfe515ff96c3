package com.mimedex.security.device;

import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * Crypto device backed by a PKCS#12 key store.
 */
public class PKCS12Device extends KeyStoreCryptoDevice {

    
	// no initializers: they would run after super(...) and wipe what its setters were handed
	private PrivateKey m_PrivateKey;
	private X509Certificate m_Certificate;
	private X509Certificate[] m_CertChain;
	/**
	 * This initializer runs only after super(...) returns, so anything reached from the superclass
	 * constructor sees rand as null.
	 */
	private final SecureRandom rand = createSecureRandom();

    /**
     * @param keyStoreLocation location of the key store
     * @param password key store password
     * @param alias alias of the key entry
     */
    public PKCS12Device(String keyStoreLocation, String password, String alias) throws CryptoDevException{
        super(keyStoreLocation, password, alias);
    }
    
    protected KeyStore createKeyStore() throws NoSuchProviderException, KeyStoreException {
        return KeyStore.getInstance("PKCS12");
    }
    
    public byte[] generateIV(String algorithmOID) throws CryptoDevException {
		try{
			// Guards the window before the initializer above has run.
			if(rand == null)
				throw new Exception("random number generator not initialized for PKCS12Device");
			else{
	            // 16 bytes for the AES algorithms 2.16.840.1.101.3.4.1.*, 8 otherwise
	            byte[] iv = new byte[(algorithmOID != null && algorithmOID.startsWith("2.16.840.1.101.3.4.1")) ? 16 : 8];
	            rand.nextBytes(iv);
	            return iv;
			}			
		} catch (Exception e){
			// Every failure, including the missing generator, surfaces as E_OPERATION_FAILED
			// carrying only the cause's toString().
			throw new CryptoDevException(e.toString(), E_OPERATION_FAILED);
		}
	}

    /**
     * Digital signature
     * @param data data to be signed
     * @param szAlgorithmOID signature algorithm OID
     * @return the signature
     */
    public byte[] signData(byte[] data, String szAlgorithmOID) throws Exception {
		try{
			Signature signature;
			// The OID string is used directly as the algorithm name, so an installed provider must
			// register that alias.
			signature = Signature.getInstance(szAlgorithmOID);
			signature.initSign(m_PrivateKey);
			signature.update(data);
			return signature.sign();
		} catch (Exception e){
			throw new CryptoDevException(e.toString(), E_OPERATION_FAILED);
		} 
	}
    
    /**
     * Decryption operation. 
     * @param encryptedKey data to be decrypted
     * @param szAlgorithmOID algorithm algorithm OID
     * @return the plain text
     */
    public byte[] unwrapKey(byte[] encryptedKey, String szAlgorithmOID)  throws Exception{
		try{
			String algName;
			// The rsaEncryption OID is mapped to the "RSA" cipher name; any other value goes to
			// Cipher.getInstance exactly as passed.
			if (PKCSObjectIdentifiers.rsaEncryption.getId().equals(szAlgorithmOID))
				algName = "RSA";
			else
				algName = szAlgorithmOID;
			Cipher cipher = Cipher.getInstance(algName);
			cipher.init(Cipher.DECRYPT_MODE, m_PrivateKey);
			return cipher.doFinal(encryptedKey);
		} catch (Exception e){
			throw new CryptoDevException(e.toString(), E_OPERATION_FAILED);
		} 
	}
    
    protected void setPrivateKey(PrivateKey pk) {
		m_PrivateKey = pk;		
	}
	
	PrivateKey getPrivateKey(){
		return m_PrivateKey;
	}
	
	protected void setCert(X509Certificate cert){
		m_Certificate = cert;
	}
	
	public X509Certificate getCert(){
		return m_Certificate;
	}
	
	protected void setCertChain(X509Certificate[] chain){
		m_CertChain = chain;
	}
	
	public X509Certificate[] getCertChain(){
		if (m_CertChain != null){
			return m_CertChain;
		}
		// Falls back to the superclass chain when no chain was set, and also after close().
		return super.getCertChain();
	}
	
	public void close() {
		// Drops the key and certificate references; the key store itself is left as it is.
		m_PrivateKey = null;
		m_Certificate = null;
		m_CertChain = null;
	}
		
	protected LLogger getLogger() {
		return logger;
	}
	
	private static final LLogger logger = LLoggerFactory.getLogger(PKCS12Device.class);

}
