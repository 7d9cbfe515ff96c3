package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DEROctetString;
import com.mimedex.asn1.x509.AlgorithmIdentifier;

/**
 * The RecipientInfo class represents the RecipientInfo structure
 * as defined in PKCS#7 (RFC 2315).
 * The ASN.1 syntax for this is:
 * <pre>
 * RecipientInfo ::= SEQUENCE {
 *   version Version,
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *   encryptedKey EncryptedKey
 *   }
 * </pre>
 */
public class RecipientInfo
		implements DEREncodable {

	private DERInteger version;
	private IssuerAndSerialNumber issuerAndSerialNumber;
	private AlgorithmIdentifier keyEncryptionAlgorithm;
	private DEROctetString encryptedKey;

	public RecipientInfo(ASN1Sequence info) {
		int i = 0;
		this.version = (DERInteger) info.getObjectAt(i++);
		this.issuerAndSerialNumber = new IssuerAndSerialNumber
			((ASN1Sequence) info.getObjectAt(i++));
		this.keyEncryptionAlgorithm = new AlgorithmIdentifier
			((ASN1Sequence) info.getObjectAt(i++));

		this.encryptedKey = (DEROctetString) info.getObjectAt(i++);
	}

	/**
	 * Creates RecipientInfo structure.
	 *
	 * There is no null parameters allowed.
	 *
	 * @param issuerAndSerialNumber - recipint issuer and serial number.
	 * @param keyEncryptionAlgorithm - algorithm used for encryption.
	 * @param encryptedKey - encrypted key value.
	 */
	public RecipientInfo(IssuerAndSerialNumber issuerAndSerialNumber,
						 AlgorithmIdentifier keyEncryptionAlgorithm,
						 byte[] encryptedKey) {
		this.version = new DERInteger(0);
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.encryptedKey = new DEROctetString(encryptedKey);
	}

	/**
	 * Creates a RecipientInfo object out of the given ASN.1 encoded object.
	 *
	 * @param obj - object to be converted.
	 * @return a new RecipientInfo representing the recipient
	 * information for a given object.
	 */
	public static RecipientInfo getInstance(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof RecipientInfo) {
			return (RecipientInfo) obj;
		}
		if (obj instanceof ASN1Sequence) {
			return new RecipientInfo((ASN1Sequence) obj);
		}
		if (obj instanceof ASN1TaggedObject) {
			return getInstance(((ASN1TaggedObject) obj).getObject());
		}
		throw new IllegalArgumentException("Invalid RecipientInfo");
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return this.issuerAndSerialNumber;
	}

	public AlgorithmIdentifier getKeyEncryptionAlgID() {
		return this.keyEncryptionAlgorithm;
	}

	public byte[] getEncryptedKey() {
		return this.encryptedKey.getOctets();
	}

	/**
	 * Returns a DER encoded object containing this
	 * RecipientInfo data structure.
	 *
	 * @return this RecipientInfo in a <code>DERObject</code> form.
	 */
	public DERObject getDERObject() {
		DERConstructedSequence seq = new DERConstructedSequence();

		seq.addObject(version);
		seq.addObject(issuerAndSerialNumber);
		seq.addObject(keyEncryptionAlgorithm);
		seq.addObject(encryptedKey);

		return seq.getDERObject();
	}

}
