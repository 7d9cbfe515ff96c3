package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1Set;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

/**
 * The SignerInfo class represents the SignerInfo structure
 * as defined in PKCS#7 (RFC 2315).
 * The ASN.1 syntax for this is:
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *   version Version,
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 *   digestEncryptionAlgorithm DigestEncryptionAlgorithmIdentifier,
 *   encryptedDigest EncryptedDigest,
 *   unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL
 *   }
 * </pre>
 */
public class SignerInfo
		implements DEREncodable {

	private ASN1Sequence seq;
	private IssuerAndSerialNumber issuer;
	private AlgorithmIdentifier digestAlgorithm;
	private ASN1Set signedAttrs;
	private AlgorithmIdentifier digestEncryptionAlgorithm;
	private byte[] signature;
	private ASN1Set unsignedAttrs;

	public SignerInfo(ASN1Sequence seq) {
		this.seq = seq;
		Enumeration e = seq.getObjects();

		e.nextElement(); // version
		issuer = IssuerAndSerialNumber.getInstance(e.nextElement());
		digestAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		Object o = e.nextElement();
		if (o instanceof ASN1TaggedObject) {
			signedAttrs = ASN1Set.getInstance((ASN1TaggedObject) o, false);
			o = e.nextElement();
		}
		digestEncryptionAlgorithm = AlgorithmIdentifier.getInstance(o);
		signature = ((ASN1OctetString) e.nextElement()).getOctets();
		if (e.hasMoreElements()) {
			unsignedAttrs = ASN1Set.getInstance((ASN1TaggedObject) e.nextElement(), false);
		}
	}

	public IssuerAndSerialNumber getIssuer() {
		return issuer;
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
	 * @return the authenticated attributes as a SET (a
	 * <code>DERConstructedSet</code>), <code>null</code> if there are none.
	 */
	public DERObject getSignedAttrs() {
		return signedAttrs;
	}

	public AlgorithmIdentifier getDigestEncryptionAlgorithm() {
		return digestEncryptionAlgorithm;
	}

	public byte[] getSignature() {
		return signature;
	}

	/**
	 * @return the unauthenticated attributes as a SET, <code>null</code>
	 * if there are none.
	 */
	public DERObject getUnsignedAttrs() {
		return unsignedAttrs;
	}

	/**
	 * Returns the structure as it was decoded.
	 * @return this signer info in a <code>DERObject</code> form.
	 */
	public DERObject getDERObject() {
		return seq;
	}

}
