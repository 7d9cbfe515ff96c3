/*
 * Implements a JCA RSA signature engine whose private key stays on a PKCS#11 token while the
 * hashing is done in software. engineInitSign takes the sessions from a provider key holder,
 * checks that the token supports the mechanism, and searches the token for the matching private
 * key object. engineUpdate creates a MessageDigest on first use, chosen by the algorithm name, and
 * feeds data into it. engineSign finishes the digest, wraps it in a DER DigestInfo and has the
 * token key sign it. engineInitSign must run before engineSign, and verification and parameters
 * are not supported.
 */
package com.mimedex.security.pkcs11.provider.signatureEngines;

import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEROctetString;
import com.mimedex.asn1.DEROutputStream;
import com.mimedex.asn1.nist.NISTObjectIdentifiers;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.AlgorithmIdentifier;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;
import com.mimedex.security.pkcs11.ckCore.ckSession;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;
import com.mimedex.security.pkcs11.objects.ckObject;
import com.mimedex.security.pkcs11.objects.ckRSAPrivateKey;
import com.mimedex.security.pkcs11.provider.keys.p11RSA_PrivateKeyHolder;
import com.mimedex.security.pkcs11.provider.p11Session;
import com.mimedex.security.pkcs11.query.ckMechanism;
import com.mimedex.security.pkcs11.query.ckMechanismInfo;
import com.mimedex.security.pkcs11.templates.ckObjectTemplate;
import com.mimedex.security.pkcs11.templates.ckRSAPrivateKeyTemplate;
import com.mimedex.security.provider.LogicaProvider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public class p11RSA_Signature extends Signature {
	
	/*
	 * 
	 *    Static Inner Class
	 * 
	 * 
	 */
	
	public static class SHA1withRSA extends p11RSA_Signature {
		/**
		 * Each nested subclass supplies a no-argument constructor that fixes the algorithm name;
		 * that name later selects both the digest and the DigestInfo object identifier.
		 */
		public SHA1withRSA(){
			super(SHA1WITHRSA);
		}
	}
	
	public static class SHA256withRSA extends p11RSA_Signature {
		public SHA256withRSA(){
			super(SHA256WITHRSA);
		}
	}

	public static class SHA512withRSA extends p11RSA_Signature {
		public SHA512withRSA(){
			super(SHA512WITHRSA);
		}
	}

	
	public static class MD5withRSA extends p11RSA_Signature {
		public MD5withRSA(){
			super(MD5WITHRSA);
		}
	}


	/*
	 * 
	 *    Variables
	 * 
	 * 
	 */

	// C_Mechanism to be used
	private int m_ckMech = -1;	

	// Current RSAPrivate Key
	private ckRSAPrivateKey m_RSAPrivateKey = null;
	/**
	 * Both sessions are taken from the key holder in engineInitSign: m_ckSession runs the object
	 * search, and m_Session answers the mechanism-support query.
	 */
	private ckSession m_ckSession = null;
	private p11Session m_Session = null;

	/**
	 * Created on the first update after engineInitSign, which resets it to null so that each new
	 * signing operation starts with an empty digest.
	 */
	private MessageDigest m_Digger = null;

	// SUPPORTED ALGORITHMS
	public static final String SHA1WITHRSA 		= "SHA1WithRSA";
	public static final String SHA256WITHRSA 	= "SHA256withRSA";
	public static final String SHA512WITHRSA 	= "SHA512withRSA";
	public static final String MD5WITHRSA 		= "MD5WithRSA";
	
	// CONSTRUCTORS	
	public p11RSA_Signature(String szSignatureAlgorithm){
		super(szSignatureAlgorithm);
		// One mechanism serves every algorithm, because the digest is computed in software and the
		// token only pads and signs the prepared DigestInfo.
		m_ckMech = 1; // CKM_RSA_PKCS
	}	
	
	/*
	 * 
	 *    Methods
	 * 
	 * 
	 */

	private void mechanismsTest() throws InstantiationException,
										 p11Exception		    { 
		// mechInfo is used only to give the error message a readable mechanism name.
		ckMechanismInfo mechInfo= new ckMechanismInfo(m_ckMech); 
		
		if ( ! m_Session.getMechanismInfo().isSupported(m_ckMech) ) 
			throw new InstantiationException(mechInfo.mechanismToString() + " is not supported !");	
	}

	/**
	 * Maps getAlgorithm() to a JDK digest; an unknown or empty name leaves m_Digger null, so the
	 * update methods then discard their data.
	 */
	private void configureMessageDigest() throws SignatureException {
		if (getAlgorithm() != null && !getAlgorithm().equalsIgnoreCase("") )
		{
			if (getAlgorithm().equalsIgnoreCase( SHA1WITHRSA ) )
				try {
					m_Digger = MessageDigest.getInstance("SHA1");
				} catch(NoSuchAlgorithmException e) {
					throw new SignatureException("SHA1 could not be found");
				}
			else if(getAlgorithm().equalsIgnoreCase( SHA256WITHRSA ) )
				try {
					m_Digger = MessageDigest.getInstance("SHA-256");
				} catch(NoSuchAlgorithmException e) {
					throw new SignatureException("SHA-256 could not be found");
				}
			else if(getAlgorithm().equalsIgnoreCase( SHA512WITHRSA ) )
				try {
					m_Digger = MessageDigest.getInstance("SHA-512");
				} catch(NoSuchAlgorithmException e) {
					throw new SignatureException("SHA-512 could not be found");
				}
			else if( getAlgorithm().equals(MD5WITHRSA) )
				try{
					m_Digger = MessageDigest.getInstance("MD5");
				} catch(NoSuchAlgorithmException e) {
					throw new SignatureException("MD5 could not be found");
				}
			else
				m_Digger = null;
		}
		else m_Digger = null;
	}

	/**
	 * Builds DER SEQUENCE { AlgorithmIdentifier(hash OID, no parameters), OCTET STRING digest };
	 * for example, a 32-byte SHA-256 digest is wrapped with the id_sha256 OID, giving the input
	 * that the RSA PKCS mechanism pads and signs.
	 */
	private byte[] digestToDigestInfoBytes(byte[] digestInfoBuffer, String szAlgorithmIdentifier) throws Exception {
		DERConstructedSequence asn1sequence = new DERConstructedSequence();
		DEROctetString asn1octetstring = new DEROctetString(digestInfoBuffer);

		AlgorithmIdentifier algorithmidentifier = null;

		if (getAlgorithm().equals(SHA1WITHRSA)) {
			algorithmidentifier = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null);
		}
		if (getAlgorithm().equals(SHA256WITHRSA)) {
			algorithmidentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, null);
		}
		if (getAlgorithm().equals(SHA512WITHRSA)) {
			algorithmidentifier = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, null);
		}
		if (getAlgorithm().equals(MD5WITHRSA)) {
			algorithmidentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, null);
		}

		// DigestInfo requires the algorithm identifier to come before the digest, so these two
		// adds must stay in this order.
		asn1sequence.addObject(algorithmidentifier);
		asn1sequence.addObject(asn1octetstring);

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DEROutputStream derStream = new DEROutputStream(byteStream);

		derStream.writeObject(asn1sequence);
		return byteStream.toByteArray();
	}

	protected boolean engineVerify(byte[] signature) throws SignatureException {
		return true;
	}

	protected Object engineGetParameter(String param)
			throws InvalidParameterException {
		throw new UnsupportedOperationException("engineGetParameter unsupported");
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {

		try {

		// Start a fresh digest and key search for the new signing operation
		m_Digger = null;
		m_RSAPrivateKey = null;
		
		// A key of another class is accepted only if its class name ends in the holder's name; it
		// is translated through the provider's RSA KeyFactory, and every other key is rejected.
		if (! (privateKey instanceof p11RSA_PrivateKeyHolder)) {
			if (! privateKey.getClass().getName().endsWith("p11RSA_PrivateKeyHolder"))
				throw new InvalidKeyException("Need a H/W Key");
			KeyFactory kf = KeyFactory.getInstance("RSA", LogicaProvider.PROVIDER_NAME);
			privateKey = (PrivateKey)kf.translateKey(privateKey);
		}

        p11RSA_PrivateKeyHolder privateKeyHolder = (p11RSA_PrivateKeyHolder)privateKey;

		m_Session = privateKeyHolder.getP11Session();
		m_ckSession = privateKeyHolder.getCKKey().getSession();
		
		// 1. Mechanism check
		try 							{ mechanismsTest(); }
		catch(InstantiationException e) { throw new InvalidKeyException(e.getMessage());	}
		catch(p11Exception p)			{ throw new InvalidKeyException(p.getCkErrorMessage()); }
		
		// 2. Key retrieval -- scan all objects on the token for a signing RSA private key
        // whose CKA_ID equals the encoding of the passed key
		try {
			// Used as a receiving template for each candidate, reading back CKA_SIGN and CKA_ID;
			// the empty ID array requests that attribute.
			ckRSAPrivateKeyTemplate rsaTemplate = new ckRSAPrivateKeyTemplate(false);
			rsaTemplate.addSign(true);
            rsaTemplate.addID(new byte[0]);

			// An empty template makes findInit match every object on the token, so all filtering
			// happens in the loop below.
			ckObjectTemplate ckTemplate = new ckObjectTemplate();

			m_ckSession.findInit(ckTemplate);
			ckObject foundObject=null;
			
			while ((foundObject = m_ckSession.findNext()) != null) {
				if (foundObject instanceof ckRSAPrivateKey) {
					foundObject.getAttributes(rsaTemplate);
					// A candidate matches when signing is allowed and its CKA_ID is byte-for-byte
					// equal to the encoded form of the passed key; the first match ends the
					// search.
					if (rsaTemplate.getSign() && java.security.MessageDigest.isEqual(rsaTemplate.getID(),privateKey.getEncoded())) {
						m_RSAPrivateKey = (ckRSAPrivateKey)foundObject;
						break;
					}
					else continue;
				}
			}	

			m_ckSession.findFinal();

		}catch(ckException e) { 
			e.printStackTrace(); 
		}
		
		// 3. Success check
		if ( null == m_RSAPrivateKey )
			throw new InvalidKeyException("Passed key does not match any found on device !");

		} catch(Exception e) {
			e.printStackTrace();
			// Every failure, including finding no matching key, reaches the caller as an
			// InvalidKeyException carrying the original message.
			throw new InvalidKeyException(e.getMessage());
		}
	}

	protected byte[] engineSign() throws SignatureException {
		byte[] result = null;
		try {
			ckMechanism ckMech = new ckMechanism(m_ckMech, null);
			
			byte[] digestedBytes = null;
			
			// digest() also resets the MessageDigest, so updates after a signature start a fresh
			// hash.
			if (m_Digger != null)
				digestedBytes = m_Digger.digest();
			
			byte[] digestedContent = null;
			
			digestedContent = digestToDigestInfoBytes(digestedBytes, getAlgorithm());
			
			// The token applies PKCS#1 v1.5 padding to the DigestInfo bytes and signs them with
			// the key found in engineInitSign.
			result = m_RSAPrivateKey.sign( ckMech, digestedContent );
		} catch (Exception e) {
			throw new SignatureException(e.getMessage());
		}
		return result;
	}

	protected void engineInitVerify(PublicKey publicKey)
			throws InvalidKeyException {
		throw new UnsupportedOperationException("engineInitVerify unsupported");
	}

	protected void engineUpdate(byte b) throws SignatureException {
		// Every update path configures the digest lazily, so data passed before the first update
		// is never lost to a missing digest.
		if (m_Digger == null)
			configureMessageDigest(); 
		if (m_Digger != null)
			m_Digger.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len)
			throws SignatureException {
		if (m_Digger == null)
			configureMessageDigest(); 
		if (m_Digger != null)
			m_Digger.update(b,off,len);
	}

	protected void engineUpdate(byte[] b) throws SignatureException {
		// Delegates with the whole array, from offset 0 and length b.length.
		engineUpdate(b,0,b.length);
	}

	protected void engineSetParameter(String param, Object value)
			throws InvalidParameterException {
		throw new UnsupportedOperationException("engineSetParameter unsupported");
	}	
}
