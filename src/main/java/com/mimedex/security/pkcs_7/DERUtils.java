package com.mimedex.security.pkcs_7;

import com.mimedex.asn1.ASN1InputStream;
import com.mimedex.asn1.ASN1OutputStream;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1Set;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.BERInputStream;
import com.mimedex.asn1.BEROutputStream;
import com.mimedex.asn1.DERConstructedSet;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInputStream;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DERObjectIdentifier;
import com.mimedex.asn1.DEROutputStream;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.X509CertificateStructure;
import com.mimedex.security.pkcs_7.asn1.ContentInfo;
import com.mimedex.security.pkcs_7.asn1.EnvelopedData;
import com.mimedex.security.pkcs_7.asn1.IssuerAndSerialNumber;
import com.mimedex.security.pkcs_7.asn1.RecipientInfo;
import com.mimedex.security.pkcs_7.asn1.SignedAndEnvelopedData;
import com.mimedex.security.pkcs_7.asn1.SignedData;
import com.mimedex.security.util.ASN1Utils;
import com.mimedex.security.util.X509Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Helper methods for reading, writing and inspecting DER/BER encoded
 * PKCS#7 structures.
 * 
 */
public class DERUtils {

	public static IssuerAndSerialNumber getIssuerAndSN(X509Certificate cert)
			throws Exception {
		IssuerAndSerialNumber result = null;

		// A null certificate gives an IllegalArgumentException, not a null result.
		if (cert != null) {
			ByteArrayInputStream is = new ByteArrayInputStream(cert
					.getEncoded());
			DERInputStream din = new DERInputStream(is);
			// Certificate::=SEQUENCE{TBSCertificate,CertAlgorithmIdentifier,Signatuer}
			ASN1Sequence certificate = (ASN1Sequence) din.readObject();

			// TBSCertificate::=SEQUENCE{Version,CertSerialNumber,CertAlgorithmIdentifier,Issuer,..}
			// (howere due to the possible absence of the optional Version
			// element, we either get (seq->3)-Issuer or (seq->2)-Issuer)
			ASN1Sequence tbsCert = (ASN1Sequence) certificate.getObjectAt(0);

			ASN1Sequence issuer = null;
			// Version is an explicitly tagged [0] element, so a tagged first element means it is
			// present and shifts Issuer from index 2 to 3.
			if (tbsCert.getObjectAt(0) instanceof ASN1TaggedObject) {
				// Version element is present
				issuer = (ASN1Sequence) tbsCert.getObjectAt(3);
			} else {
				// there is no optional Version element
				issuer = (ASN1Sequence) tbsCert.getObjectAt(2);
			}

			// build the relevant structure using the data from the
			// certificate
			result = new IssuerAndSerialNumber(issuer, new DERInteger(cert
					.getSerialNumber()));

			is.close();
			din.close();
		} else {
			throw new IllegalArgumentException("certificate is null");
		}

		return result;
	}

	/**
	 * Builds the certificate chain carried in a PKCS#7 SignedData message.
	 * 
	 * @param pkcs7bytes encoded PKCS#7 message
	 * @param certificateFactory certificate factory provider
	 * @return the certificate chain
	 * @throws Exception
	 */
	public static X509Certificate[] getCertChain(byte[] pkcs7bytes,
			String certificateFactory) throws Exception {
		// get the PKCS#7 certificate(s)

		// obtain the inner objects of the outerstructure
		ContentInfo outerContentInfo = new ContentInfo(ASN1Sequence
				.getInstance(ASN1Utils.readASN1Object(pkcs7bytes)));

		// treat the inner structure of the PKCS#7 message
		SignedData signedData = new SignedData((ASN1Sequence) outerContentInfo
				.getContent());

		// build the pkcs#7 structure that carries the certificate chain
		// (in the form of X509CertificateStructure objects)
		PKCS7VerifRetStruct reto = new PKCS7VerifRetStruct(signedData
				.getCertificates());

		// The chain comes only from the certificates field of SignedData; signer infos are not
		// consulted.
		X509Certificate[] retCerts = reto
				.buildAndGetCertChain(certificateFactory);

		return retCerts;

	}

	/**
	 * Tries to find the certificate issued to us within a list of CMS/PKCS#7
	 * recipientInfo objects. The issuer and the serial numbers are used to
	 * determine matching of the recipient and certificate objects.
	 * 
	 */
	public static RecipientInfo findRecipient(
			Enumeration recipientInfos,
			X509Certificate cert)
	throws Exception {
		IssuerAndSerialNumber fromCert = getIssuerAndSN(cert);

		RecipientInfo ri = null;

		// The first RecipientInfo whose IssuerAndSerialNumber equals the certificate's wins. The
		// enumeration is consumed up to that point, and null means no match.
		while (recipientInfos.hasMoreElements()) {
			ri = new RecipientInfo((ASN1Sequence) recipientInfos.nextElement());
			if (ri.getIssuerAndSerialNumber().equals(fromCert)) {
				return ri;
			}
		}

		return null;
	}

	/**
	 * Tries to find the certificate object within an Enumeration which corresponds
	 * to a given PKCS#7 IssuerAndSerialNumber. Used to build the Certificate
	 * chain trail for encrypted or signed messages.
	 * 
	 */
	public static X509Certificate findCertificate(
			IssuerAndSerialNumber issuer,
			Enumeration certificates,
			String certFactoryProvider) throws Exception {

		X509CertificateStructure foundCert = null;

		// Stops at the first match, leaving later elements unread. Every element must be accepted
		// by X509CertificateStructure.getInstance.
		while (certificates.hasMoreElements()) {
			X509CertificateStructure candidate = X509CertificateStructure
					.getInstance(certificates.nextElement());

			IssuerAndSerialNumber foundCertISN = new IssuerAndSerialNumber(
					candidate.getIssuer(), candidate.getSerialNumber());

			if (foundCertISN.equals(issuer)) {
				foundCert = candidate;
				break;
			}
		}

		X509Certificate result = null;
		if (foundCert != null) {
			// Null is returned when nothing matches; no factory call is made then.
			result = buildX509Certificate(foundCert, certFactoryProvider);
		}

		return result;
	}

	/**
	 * Builds an X509Certificate out of the provided DER certificate object
	 * using the given certificate factory provider
	 * 
	 */
	public static X509Certificate buildX509Certificate(
			DEREncodable certObject,
			String certFactoryProvider)
	throws Exception {
		if (certObject == null) {
			throw new NullPointerException("cert object cannot be null");
		}
		// The object is re-encoded to DER bytes before the provider's factory parses it.
		return X509Utils.buildX509Certificate(certObject.getDERObject()
				.toDERBytes(), certFactoryProvider);
	}

	/**
	 * lists recipientInfos in the Enumeration returned from this method
	 * supports both PKCS#7 EnvelopedData and SignedAndEnvelopedData message
	 * types
	 * 
	 */
	public static Enumeration listRecipients(byte[] pkcs7EnvelopedMsg)
			throws Exception {
		ContentInfo outerContentInfo = ContentInfo
				.getInstance((ASN1Sequence) ASN1Utils
						.readASN1Object(pkcs7EnvelopedMsg));

		// Dispatch uses the content type OID; any other type, such as SignedData, is rejected.
		String contentType = outerContentInfo.getContentType().getId();

		if (contentType.equals(PKCSObjectIdentifiers.envelopedData.getId())) {
			EnvelopedData envData = EnvelopedData
					.getInstance((ASN1Sequence) outerContentInfo.getContent());
			return envData.getRecipientInfos();
		} else if (contentType.equals(PKCSObjectIdentifiers.signedAndEnvelopedData.getId())) {
			SignedAndEnvelopedData sigenvData = SignedAndEnvelopedData
					.getInstance((ASN1Sequence) outerContentInfo.getContent());
			return sigenvData.getRecipientInfos();
		} else {
			throw new Exception("not a PKCS#7 Enveloped data nor SignedAndEnveloped data message in listRecipients");
		}
	}

	/**
	 * Try to find the value of a DER attribute along the set of provided
	 * attributes
	 * 
	 */
	public static DERObject getAttributeValue(
			Object attributes,
			String OID) {
		try {

			// Expects a SET of Attribute ::= SEQUENCE { type OID, values SET }. Any cast failure,
			// or a null argument, ends up as IllegalArgumentException.
			DERConstructedSet attrSet = (DERConstructedSet) attributes;

			Enumeration e = attrSet.getObjects();

			while (e.hasMoreElements()) {
				ASN1Sequence seq = (ASN1Sequence) e.nextElement();
				if ((((DERObjectIdentifier) seq.getObjectAt(0)).getId())
						.equals(OID)) {
					// Only the first value of the matching attribute is returned; later values and
					// later attributes with the same OID are ignored.
					return ((DERConstructedSet) seq.getObjectAt(1))
							.getObjectAt(0).getDERObject();
				}
			}

			// Null means the OID is not present, as distinct from malformed input.
			return null;
		} catch (Exception ex) {
			throw new IllegalArgumentException("not a \"set of attibutes\"");
		}
	}

	/**
	 * Try to find the values of a DER attribute along the set of provided
	 * attributes
	 * 
	 */
	public static DERObject[] getAttributeValues(
			Object attributes,
			String OID) {
		try {

			DERConstructedSet attrSet = (DERConstructedSet) attributes;

			Enumeration e = attrSet.getObjects();

			while (e.hasMoreElements()) {
				ASN1Sequence seq = (ASN1Sequence) e.nextElement();
				if ((((DERObjectIdentifier) seq.getObjectAt(0)).getId())
						.equals(OID)) {

					DERConstructedSet set = (DERConstructedSet) seq
							.getObjectAt(1);

					// The array is sized from the set, so each value must be a DERObject or the
					// cast is reported as malformed input.
					DERObject[] result = new DERObject[set.getSize()];

					Enumeration f = set.getObjects();
					int i = 0;
					while (f.hasMoreElements()) {
						result[i] = (DERObject) f.nextElement();
						i++;
					}
					return result;
				}
			}

			return null;
		} catch (Exception ex) {
			throw new IllegalArgumentException("not a \"set of attibutes\"");
		}
	}

	/**
	 * Get the list of PKCS#9 attributes included in an instance of SignerInfo
	 * 
	 */
	public static Map getAttributesValues(Object attributes) {
		Map resultMap = null;

		// Null input gives a null map, not an empty one.
		if (attributes != null) {
			resultMap = new HashMap();

			try {
				ASN1Set attrSet = (ASN1Set) attributes;
				Enumeration e = attrSet.getObjects();

				while (e.hasMoreElements()) {
					ASN1Sequence seq = (ASN1Sequence) e.nextElement();
					String oid = ((DERObjectIdentifier) seq.getObjectAt(0))
							.getId();
					// This uses the general ASN1Set, so it accepts more set types than
					// getAttributeValue and getAttributeValues.
					ASN1Set set = (ASN1Set) seq.getObjectAt(1);

					Enumeration f = set.getObjects();
					Vector values = new Vector();
					while (f.hasMoreElements()) {
						values.addElement(f.nextElement());
					}

					// If an OID repeats, the later attribute's values replace the earlier ones.
					resultMap.put(oid, values);
				}
			} catch (Exception ex) {
				throw new IllegalArgumentException("not a \"set of attibutes\"");
			}
		}

		return resultMap;
	}

	// reads an ASN.1 object from the stream and re-encodes it as BER or DER
	public static byte[] readASN1FromStream(InputStream iStream, boolean asBER)
			throws IOException {
		ByteArrayOutputStream bais = new ByteArrayOutputStream();

		// Only the first object on the stream is read and re-encoded. The input stream is left
		// open for the caller.
		ASN1OutputStream os = (asBER ? (ASN1OutputStream) new BEROutputStream(
				bais) : (ASN1OutputStream) new DEROutputStream(bais));
		os.writeObject(ASN1Utils.readASN1Object(iStream));

		return bais.toByteArray();
	}

	/**
	 * Create a DERObject from the contents read on the input stream iStream
	 * 
	 */
	public static DERObject readASN1Object(InputStream stream)
			throws IOException {
		// Reading goes through BERInputStream, so indefinite-length encodings are also accepted.
		// The stream stays open for the caller.
		ASN1InputStream ais = new BERInputStream(stream);
		return ais.readObject();
	}

	/**
	 * read a DER object from a file
	 * 
	 */
	public static DERObject readASN1Object(String file) throws IOException {
		InputStream is = new FileInputStream(file);
		// Unlike the stream variant, this one owns the file stream and always closes it.
		try {
			ASN1InputStream ais = new BERInputStream(is);

			return ais.readObject();
		} finally {
			is.close();
		}
	}

	/**
	 * read a DER object from a bytearray
	 * 
	 */
	public static DERObject readASN1Object(byte[] source) throws IOException {
		InputStream is = new ByteArrayInputStream(source);

		ASN1InputStream ais = new BERInputStream(is);

		return ais.readObject();
	}

	/**
	 * function to serialize a DER object into a file
	 * 
	 */
	public static void dumpDERObject(DEREncodable obj, String file)
			throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		DEROutputStream dos = new DEROutputStream(fos);

		dos.writeObject(obj);
		// The DER stream is closed before the file stream it wraps.
		dos.close();
		fos.close();
	}
}
