package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.BERConstructedSequence;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DERConstructedSet;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DERTaggedObject;
import com.mimedex.asn1.x509.AlgorithmIdentifier;

import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The SignedAndEnvelopedData class represents the SignedAndEnvelopedData
 * structure as defined in PKCS#7 (RFC 2315).
 * The ASN.1 syntax for this is:
 * <pre>
 * SignedAndEnvelopedData ::= SEQUENCE {
 *   version Version,
 *   recipientInfos RecipientInfos,
 *   digestAlgorithms DigestAlgorithmIdentifiers,
 *   encryptedContentInfo EncryptedContentInfo,
 *   [0] IMPLICIT ExtendedCertificatesAndCertificates OPTIONAL,
 *   [1] IMPLICIT CertificateRevocationLists OPTIONAL,
 *   signerInfos SignerInfos
 *   }
 * </pre>
 *
 * <pre>
 * CertificateRevocationLists ::= SET OF CertificateRevocationList
 * </pre>
 */
public class SignedAndEnvelopedData
		implements DEREncodable {

	private DERInteger version;
	private DERConstructedSet recipientInfos;
	private DERConstructedSet digestAlgorithmIdentifiers;
	private EncryptedContentInfo encryptedContentInfo;
	private CertificateSet certificates;
	private DERObject crls;
	private DERConstructedSet signerInfos;

	/**
	 * The first four fields are read by position. Everything after them is sorted out by the loop
	 * below.
	 */
	public SignedAndEnvelopedData(ASN1Sequence seq) {
		Enumeration e = seq.getObjects();

		version = (DERInteger) e.nextElement();
		recipientInfos = (DERConstructedSet) e.nextElement();
		digestAlgorithmIdentifiers = (DERConstructedSet) e.nextElement();
		encryptedContentInfo =
			new EncryptedContentInfo((ASN1Sequence) e.nextElement());

		// A tag [0] holds certificates and a tag [1] holds crls. An untagged set is taken as
		// signerInfos, and other untagged objects are skipped. A repeated field overwrites the
		// earlier one, and if no set appears signerInfos stays null.
		while (e.hasMoreElements()) {
			DERObject o = (DERObject) e.nextElement();
			if (o instanceof DERTaggedObject) {
				DERTaggedObject tagged = (DERTaggedObject) o;
				switch (tagged.getTagNo()) {
					case 0:
						// The tagged object itself is passed on, so CertificateSet.getInstance
						// decides how to unwrap it from whether the tag is explicit.
						certificates = CertificateSet.getInstance(o);
						break;
					case 1:
						// The revocation lists are kept as the inner object, without parsing.
						crls = tagged.getObject();
						break;
					default:			
						throw new IllegalArgumentException
							("unknown tag value " + tagged.getTagNo());
				}
			} else if (o instanceof DERConstructedSet) {
				signerInfos = (DERConstructedSet) o;
			} 
		}
	}

	/**
	 * Creates SignedAndEnvelopedData object.
	 *
	 * Note: Certificates and crls are left unset by this constructor.
	 * Recipient infos, digest algorithms and signer infos are empty.
	 *
	 * @param ecInfo content information after encryption.
	 */
	public SignedAndEnvelopedData(EncryptedContentInfo ecInfo) {
		// Version 1 is used here, while EnvelopedData writes 0. The parsing constructor checks
		// neither.
		this.version = new DERInteger(1);
		this.recipientInfos = new DERConstructedSet();
		this.digestAlgorithmIdentifiers = new DERConstructedSet();
		this.encryptedContentInfo = ecInfo;
		this.certificates = null;
		this.crls = null;
		this.signerInfos = new DERConstructedSet();
	}

	/**
	 * Creates a SignedAndEnvelopedData object out of the given ASN.1
	 * encoded object.
	 *
	 * @param obj - object to be converted.
	 * @return a new SignedAndEnvelopedData representing the signed and
	 * enveloped data information for a given object.
	 */
	public static SignedAndEnvelopedData getInstance(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof SignedAndEnvelopedData) {
			return (SignedAndEnvelopedData) obj;
		}
		if (obj instanceof ASN1Sequence) {
			return new SignedAndEnvelopedData((ASN1Sequence) obj);
		}
		if (obj instanceof ASN1TaggedObject) {
			return getInstance(((ASN1TaggedObject) obj).getObject());
		}
		throw new IllegalArgumentException("Invalid SignedAndEnvelopedData");
	}

	public Enumeration getRecipientInfos() {
		return this.recipientInfos.getObjects();
	}

	public RecipientInfo getRecipientInfo(int elementNumber) {
		return RecipientInfo.getInstance(this.recipientInfos.getObjectAt(elementNumber));
	}

	public void addRecipientInfo(RecipientInfo recipientInfo) {
		this.recipientInfos.addObject(recipientInfo);
	}

	public EncryptedContentInfo getEncryptedContentInfo() {
		return this.encryptedContentInfo;
	}

	public void setEncryptedContentInfo(EncryptedContentInfo cInfo) {
		this.encryptedContentInfo = cInfo;
	}

	public void addDigestAlgorithm(AlgorithmIdentifier algOID) {
		digestAlgorithmIdentifiers.addObject(algOID);
	}

	public void addCertificate(X509Certificate certificate)
							throws Exception {
		// The set is created only on the first certificate, so the optional [0] field is left out
		// of the encoding until one is added.
		if (certificates == null) {
			this.certificates = CertificateSet.
						getInstance(new DERConstructedSequence());
		}
		this.certificates.addCertificate(certificate);
	}

	public CertificateSet getCertificates() {
		return this.certificates;
	}

	public void addSignerInfo(SignerInfo info) {
		this.signerInfos.addObject(info);
	}

	public void addSignerInfo(DERObject info) {
		this.signerInfos.addObject(info);
	}

	public SignerInfo getSignerInfo(int elementNumber) {
		// Builds a new SignerInfo on every call. An index out of range fails in getObjectAt.
		return new SignerInfo((ASN1Sequence)
								signerInfos.getObjectAt(elementNumber));
	}

	/**
	 * Returns a DER encoded object containing this
	 * SignedAndEnvelopedData structure.
	 *
	 * @return this signed and enveloped data structure in 
	 *		   a <code>DERObject</code> form.
	 */
	public DERObject getDERObject() {
		// Fields follow the syntax order, with the optional tagged fields placed only between
		// encryptedContentInfo and signerInfos.
		ASN1Sequence seq = new BERConstructedSequence();

		seq.addObject(version);
		seq.addObject(recipientInfos);
		seq.addObject(digestAlgorithmIdentifiers);
		seq.addObject(encryptedContentInfo);

		// certificates and crls are written as implicitly tagged [0] and [1]
		if (certificates != null) {
			seq.addObject(new DERTaggedObject(false, 0, certificates));
		}

		if (crls != null) {
			seq.addObject(new DERTaggedObject(false, 1, crls));
		}

		seq.addObject(signerInfos);

		return seq;
	}

}
