package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1Set;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;

import java.util.Enumeration;

/**
 * The SignedData class represents the SignedData structure
 * as defined in PKCS#7 (RFC 2315).
 * The ASN.1 syntax for this is:
 * <pre>
 * SignedData ::= SEQUENCE {
 *   version Version,
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   contentInfo ContentInfo,
 *   certificates [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *   crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *   signerInfos SignerInfos
 *   }
 * </pre>
 */
public class SignedData
		implements DEREncodable {

	private ASN1Sequence seq;
	private DERInteger version;
	private ContentInfo contentInfo;
	private CertificateSet certificates;
	private ASN1Set signerInfos;

	public SignedData(ASN1Sequence seq) {
		this.seq = seq;
		Enumeration e = seq.getObjects();

		version = (DERInteger) e.nextElement();
		e.nextElement(); // digestAlgorithms
		contentInfo = new ContentInfo((ASN1Sequence) e.nextElement());
		while (e.hasMoreElements()) {
			DERObject o = (DERObject) e.nextElement();
			if (o instanceof ASN1TaggedObject) {
				if (((ASN1TaggedObject) o).getTagNo() == 0) {
					certificates = CertificateSet.getInstance(o);
				}
			} else {
				signerInfos = (ASN1Set) o;
			}
		}
	}

	public DERInteger getVersion() {
		return version;
	}

	public ContentInfo getContentInfo() {
		return contentInfo;
	}

	/**
	 * @return the certificates, <code>null</code> if there are none.
	 */
	public CertificateSet getCertificates() {
		return certificates;
	}

	public SignerInfo getSignerInfo(int index) {
		return new SignerInfo((ASN1Sequence) signerInfos.getObjectAt(index));
	}

	/**
	 * Returns the structure as it was decoded.
	 * @return this signed data structure in a <code>DERObject</code> form.
	 */
	public DERObject getDERObject() {
		return seq;
	}

}
