package com.mimedex.security.pkcs11.utils;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInputStream;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DEROutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

/**
 * This class is a helper class for extracting some metadata from the X.509
 * certificate.
 * 
 */
public class CertificateEncoder {

	/**
	 * Every getter reads this certificate; a null certificate makes each of them throw on first
	 * use.
	 */
	private X509Certificate m_X509certificate = null; // our certificate

	public CertificateEncoder(X509Certificate X509certificate) {
		m_X509certificate = X509certificate;
	}

	/**
	 * Constructs the ID for the X509 certificate given. The ID is consturcted
	 * as the SHA-1 hash of the public key contained in the certificate
	 * 
	 */
	public byte[] getIDForCertificate() throws Exception {
		// The ID is the SHA-1 digest from PKCS11Utils.getIdForKey using the default provider, so
		// it is always 20 bytes.
		try {
			return PKCS11Utils.getIdForKey(m_X509certificate.getPublicKey(),
					null);
		} catch (NoSuchAlgorithmException nsaex) {
			throw new Exception("Failed to encode Certificate ID");
		}

	}

	/**
	 * Get the DER encoded issuerDN of the X509 certificate passed at the
	 * constructor and return it
	 * 
	 */
	public byte[] getIssuerDN() throws Exception {
		// Re-parses the certificate's encoding and writes element 3 of the TBSCertificate,
		// counting from zero, as DER.
		try {
			byte[] result = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DEROutputStream dos = new DEROutputStream(baos);

			ByteArrayInputStream is = new ByteArrayInputStream(
					m_X509certificate.getEncoded());
			DERInputStream din = new DERInputStream(is);

			DERConstructedSequence certificate = (DERConstructedSequence) din
					.readObject();
			// Certificate::=SEQUENCE{TBSCertificate,CertAlgorithmIdentifier,Signatuer}
			DEREncodable obj = certificate.getObjectAt(0);
			// TBSCertificate::=SEQUENCE{...,Issuer,}
			dos.writeObject((DERObject) ((ASN1Sequence) obj).getObjectAt(3));

			// The bytes are taken before the streams are closed; closing the byte-array stream
			// keeps its contents.
			result = baos.toByteArray();

			is.close();
			din.close();
			baos.close();
			dos.close();

			return result;
		} catch (Exception exc) {
			throw exc;
		}

	}

	/**
	 * Get the DER encoded serial number of the X509 certificate passed at the
	 * constructor and return it
	 * 
	 */
	public byte[] getSerialNumber() throws Exception {
		// The serial number is re-encoded as a full DER INTEGER (tag, length, value), not as raw
		// magnitude bytes.
		try {
			BigInteger serialNumber = m_X509certificate.getSerialNumber();

			byte[] result = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DEROutputStream dos = new DEROutputStream(baos);

			dos.writeObject(new DERInteger(serialNumber));
			result = baos.toByteArray();

			baos.close();
			dos.close();

			return result;
		} catch (Exception exc) {
			throw exc;
		}

	}

	/**
	 * Get the DER encoded subjectDN of the X509 certificate passed at the
	 * constructor and return it
	 * 
	 */
	public byte[] getSubjectDN() throws Exception {
		// Same parsing as getIssuerDN, but writes element 5 of the TBSCertificate.
		try {
			byte[] result = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DEROutputStream dos = new DEROutputStream(baos);

			ByteArrayInputStream is = new ByteArrayInputStream(
					m_X509certificate.getEncoded());
			DERInputStream din = new DERInputStream(is);

			DERConstructedSequence certificate = (DERConstructedSequence) din
					.readObject();
			// Certificate::=SEQUENCE{TBSCertificate,CertAlgorithmIdentifier,Signatuer}
			DEREncodable obj = certificate.getObjectAt(0);
			// TBSCertificate::=SEQUENCE{...,Subject}
			dos.writeObject((DERObject) ((ASN1Sequence) obj).getObjectAt(5));

			result = baos.toByteArray();

			is.close();
			din.close();
			baos.close();
			dos.close();

			return result;
		} catch (Exception exc) {
			throw exc;
		}

	}
}
