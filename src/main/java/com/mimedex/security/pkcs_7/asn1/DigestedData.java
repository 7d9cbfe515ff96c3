package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

/**
 * The DigestedData class represents the DigestedData structure
 * as defined in PKCS#7 (RFC 2315).
 * The ASN.1 syntax for this is:
 * <pre>
 * DigestedData ::= SEQUENCE {
 *        version Version,
 *        digestAlgorithm DigestAlgorithmIdentifier,
 *        contentInfo ContentInfo,
 *        digest Digest
 *   }
 * Digest ::= OCTET STRING
 * </pre>
 */
public class DigestedData
		implements DEREncodable {

	private DERInteger version;
	private AlgorithmIdentifier digestAlgorithm;
	private ContentInfo contentInfo;
	private ASN1OctetString digest;

	/**
	 * Expects exactly four elements, in the order of the syntax above. A wrong element type fails
	 * with a ClassCastException.
	 */
	public DigestedData(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();

		version = (DERInteger) e.nextElement();
		// Only version 0 is accepted.
		if (version.getValue().intValue() != 0) {
			throw new IllegalArgumentException("wrong version - " + 
				version.getValue().intValue());
		}
		digestAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
		contentInfo = new ContentInfo((ASN1Sequence)e.nextElement());
		digest = (ASN1OctetString) e.nextElement();

		// Trailing elements after the digest are rejected rather than ignored.
		if (e.hasMoreElements()) {
			throw new IllegalArgumentException("bad sequence");
		}
	}

	/**
	 * Creates DigestedData object.
	 *
	 * There is no null parameters allowed.
	 *
	 * @param digestAlgorithm - algorithm used to compute digest.
	 * @param contentInfo - representation of the signed data.
	 * @param digest - digest value.
	 */
	public DigestedData(AlgorithmIdentifier digestAlgorithm,
						ContentInfo contentInfo,
						ASN1OctetString digest) {
		if ((digestAlgorithm == null) 
			|| (contentInfo == null)
			|| (digest == null)) {
			throw new NullPointerException("no parameter can be null");
		}
		// Always version 0, so encoded output passes the version check of the parsing constructor.
		this.version = new DERInteger(0);
		this.digestAlgorithm = digestAlgorithm;
		this.contentInfo = contentInfo;
		this.digest = digest;
	}

	/**
	 * Creates a DigestedData object out of the given ASN.1 encoded object.
	 *
	 * @param obj - object to be converted to DigestedData representation.
	 * @return a new DigestedData representing the digested data
	 * information for a given object.
	 */
	public static DigestedData getInstance(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof DigestedData) {
			return (DigestedData) obj;
		}
		if (obj instanceof ASN1Sequence) {
			return new DigestedData((ASN1Sequence) obj);
		}
		if (obj instanceof ASN1TaggedObject) {
			// The tag's content is used the same way whether the tag is explicit or implicit.
			return getInstance(((ASN1TaggedObject) obj).getObject());
		}
		throw new IllegalArgumentException("Invalid DigestedData");
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public ContentInfo getContentInfo() {
		return contentInfo;
	}

	public ASN1OctetString getDigest() {
		return digest;
	}

	/**
	 * Returns a DER encoded object containing this digested data object.
	 * @return this digested data object in a <code>DERObject</code> form.
	 */
	public DERObject getDERObject() {
		// A fresh sequence is built on each call, with fields in syntax order.
		ASN1Sequence seq = new DERConstructedSequence();

		seq.addObject(version);
		seq.addObject(digestAlgorithm);
		seq.addObject(contentInfo);
		seq.addObject(digest);

		return seq;
	}

}
