package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.objects.ckDSAPrivateKey;
import com.mimedex.security.pkcs11.objects.ckDSAPublicKey;
import com.mimedex.security.pkcs11.objects.ckKey;
import com.mimedex.security.pkcs11.objects.ckKeyPair;
import com.mimedex.security.pkcs11.objects.ckPrivateKey;
import com.mimedex.security.pkcs11.objects.ckPublicKey;
import com.mimedex.security.pkcs11.objects.ckRSAPrivateKey;
import com.mimedex.security.pkcs11.objects.ckRSAPublicKey;
import com.mimedex.security.pkcs11.query.ckMechanism;
import com.mimedex.security.pkcs11.templates.ckKeyTemplate;
import com.mimedex.security.pkcs11.templates.ckPrivateKeyTemplate;
import com.mimedex.security.pkcs11.templates.ckPublicKeyTemplate;

import java.io.Serializable;

/**         
 * 
 * Auxiliary class to build key objects.
 *
 *
 */
public class ckKeyGenerator implements Serializable {
	private ckSession       m_session;
	private NativeCryptoki  m_ck;
	
	/**
	 * Creates a new key generator, associated with the specified session.
	 * @param session
	 */
	public ckKeyGenerator(ckSession session){
		this.m_session	= session;
		this.m_ck		= session.getNativeCryptoki();
	}

	/**
	 * Creates a new key object with the specified template. 
	 * @param keyTemplate template of the new key object
	 * @return the newly created key object
	 */
	public ckKey create(ckKeyTemplate keyTemplate) throws ckException {
		int keyHandler	= m_ck.CreateObject(m_session, keyTemplate);
		return instantiateKey(keyTemplate.getClassType(), keyTemplate.getKeyType(), keyHandler);
	}
	
	/**
	 * Generates a new pair of (public, private) keys based on the mechanism type, using the 
	 * specified templates for both keys.
	 * @param mechanism
	 * @param publicKeyTemplate
	 * @param privateKeyTemplate
	 * @return the generated key pair
	 */
	public ckKeyPair generateKeyPair(	ckMechanism mechanism,
										ckPublicKeyTemplate publicKeyTemplate,
										ckPrivateKeyTemplate privateKeyTemplate) throws ckException {
		
		int[] keyHandlers	= m_ck.GenerateKeyPair(m_session, mechanism, publicKeyTemplate, privateKeyTemplate);
		int keyType			= getKeyType(mechanism);
		ckPublicKey publicKey			= (ckPublicKey) this.instantiateKey(ckObjectClass.CKO_PUBLIC_KEY, keyType, keyHandlers[0]);
		ckPrivateKey privateKey			= (ckPrivateKey) this.instantiateKey(ckObjectClass.CKO_PRIVATE_KEY, keyType, keyHandlers[1]);
		return new ckKeyPair (publicKey, privateKey);
	}
	
	/**
	 * Return the key type associated with the specified mechanism. If there is no associated
	 * key the method will return -1. 
	 * @param mechanism
	 * @return the key type, or -1
	 */
	public int getKeyType(ckMechanism mechanism){
		int keyType = -1;
		// mechanism type -> key type, both as raw PKCS#11 values
		switch (mechanism.type()){
			case 0:		keyType=0;break;	// RSA key pair gen -> RSA
			case 16:	keyType=1;break;	// DSA key pair gen -> DSA
			case 32:	keyType=2;break;	// DH key pair gen -> DH
			case 256:	keyType=17;break;	// RC2 key gen -> RC2
			case 272:	keyType=18;break;	// RC4 key gen -> RC4
			case 288:	keyType=19;break;	// DES key gen -> DES
			case 304:	keyType=20;break;	// DES2 key gen -> DES2
			case 305:	keyType=21;break;	// DES3 key gen -> DES3
			case 320:	keyType=30;break;	// CDMF key gen -> CDMF
			case 768:	keyType=22;break;	// CAST key gen -> CAST
			case 784:	keyType=23;break;	// CAST3 key gen -> CAST3
			case 800:	keyType=24;break;	// CAST5 key gen -> CAST5
			case 816:	keyType=25;break;	// RC5 key gen -> RC5
			case 832:	keyType=26;break;	// IDEA key gen -> IDEA
			case 848:						// generic secret key gen
			case 880:	keyType=16;break;	// SSL3 pre-master key gen -> generic secret
			case 936:	keyType=21;break;	// PBE SHA1 DES3 -> DES3
			case 4096:	keyType=27;break;	// SKIPJACK key gen -> SKIPJACK
			case 4112:	keyType=5;break;	// KEA key pair gen -> KEA
			case 4144:	keyType=28;break;	// BATON key gen -> BATON
			case 4160:	keyType=3;break;	// ECDSA key pair gen -> ECDSA
			case 4192:	keyType=29;break;	// JUNIPER key gen -> JUNIPER
		}
		return keyType;
	}
    
	/**
	 * Helper method to instantiate a key.
	 * @param classType 
	 * @param keyType
	 * @param keyHandler pkcs11 object handle
	 * @return the key associated with the handle
	 */
    public ckKey instantiateKey(int classType, int keyType, int keyHandler) throws ckException {
		switch (classType){
		case	ckObjectClass.CKO_PRIVATE_KEY:  
				switch (keyType){
				case ckKeyType.CKK_DSA:			return new ckDSAPrivateKey(m_session, keyHandler); 
				case ckKeyType.CKK_RSA:			return new ckRSAPrivateKey(m_session, keyHandler);
				default:						throw new ckException(99,"Unable to instantiate a private key."); 
				} 
		case	ckObjectClass.CKO_PUBLIC_KEY:  		
				switch (keyType){
				case ckKeyType.CKK_DSA:			return new ckDSAPublicKey(m_session, keyHandler); 
				case ckKeyType.CKK_RSA:			return new ckRSAPublicKey(m_session, keyHandler);
				default:						throw new ckException(99,"Unable to instantiate a public key."); 
				} 
		}
		throw new ckException(99,"Unable to create a key of current class.");
	}
    
}
