package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1Set;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.BERConstructedSequence;
import com.mimedex.asn1.DERConstructedSet;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;

import java.util.Enumeration;

/**
 * The EnvelopedData class represents the EnvelopedData structure
 * as defined in PKCS#7 (RFC 2315).
 * The ASN.1 syntax for this is:
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *   version Version,
 *   recipientInfos RecipientInfos,
 *   encryptedContentInfo EncryptedContentInfo
 *   }
 * </pre>
 */
public class EnvelopedData
		implements DEREncodable {

	private DERInteger version;
	private ASN1Set recipientInfos;
	private EncryptedContentInfo encryptedContentInfo;

	/**
	 * Read by position with no version check. Elements past the third are ignored, and fewer than
	 * three fails in getObjectAt.
	 */
	public EnvelopedData(ASN1Sequence seq) {
		int i = 0;
		this.version = (DERInteger) seq.getObjectAt(i++);
		this.recipientInfos = (ASN1Set) seq.getObjectAt(i++);
		this.encryptedContentInfo =
			new EncryptedContentInfo((ASN1Sequence) seq.getObjectAt(i++));
	}

	/**
	 * Creates EnvelopedData structure.
	 *
	 * Note: Recipient infos are not fetched from method parameter.
	 *
	 * @param ecInfo content information after encryption.
	 */
	public EnvelopedData(EncryptedContentInfo ecInfo) {
		this.version = new DERInteger(0);
		// Starts with no recipients, so they must be added through addRecipientInfo before
		// encoding.
		this.recipientInfos = new DERConstructedSet();
		this.encryptedContentInfo = ecInfo;
	}

	/**
	 * Creates a EnvelopedData object out of the given ASN.1 encoded object.
	 *
	 * @param obj - object to be converted to EnvelopedData representation.
	 * @return a new EnvelopedData representing the enveloped data
	 * information for a given object.
	 */
	public static EnvelopedData getInstance(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof EnvelopedData) {
			return (EnvelopedData) obj;
		}
		if (obj instanceof ASN1Sequence) {
			return new EnvelopedData((ASN1Sequence) obj);
		}
		if (obj instanceof ASN1TaggedObject) {
			return getInstance(((ASN1TaggedObject) obj).getObject());
		}
		throw new IllegalArgumentException("Invalid EnvelopedData");
	}

	/**
	 * Enumerates the live set, so it reflects recipients added later.
	 */
	public Enumeration getRecipientInfos() {
		return this.recipientInfos.getObjects();
	}

	public RecipientInfo getRecipientInfo(int elementNumber) {
		// Converts the stored element on every call. An index out of range fails in getObjectAt.
		return RecipientInfo.getInstance(this.recipientInfos.getObjectAt(elementNumber));
	}

	public void addRecipientInfo(RecipientInfo recipientInfo) {
		this.recipientInfos.addObject(recipientInfo);
	}

	public EncryptedContentInfo getEncryptedContentInfo() {
		return this.encryptedContentInfo;
	}

	public void setEncryptedContentInfo(EncryptedContentInfo encryptedContentInfo) {
		this.encryptedContentInfo = encryptedContentInfo;
	}

	/**
	 * Returns a DER encoded object containing this enveloped data object.
	 * @return this enveloped data object in a <code>DERObject</code> form.
	 */
	public DERObject getDERObject() {
		// Built as a BER sequence, whereas DigestedData builds a DER one.
		ASN1Sequence seq = new BERConstructedSequence();

		seq.addObject(version);
		seq.addObject(recipientInfos);
		seq.addObject(encryptedContentInfo);

		return seq;
	}

}
