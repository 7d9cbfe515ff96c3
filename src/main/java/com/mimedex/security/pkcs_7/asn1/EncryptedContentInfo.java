package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.BERConstructedOctetString;
import com.mimedex.asn1.BERConstructedSequence;
import com.mimedex.asn1.BERTaggedObject;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DERObjectIdentifier;
import com.mimedex.asn1.x509.AlgorithmIdentifier;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

/**
 * The EncryptedContentInfo class represents the EncryptedContentInfo
 * structure as defined in PKCS#7 (RFC 2315).
 * The ASN.1 syntax for this is:
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *   contentType ContentType,
 *   contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *   encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL
 *   }
 * EncryptedContent ::= OCTET STRING
 * </pre>
 */
public class EncryptedContentInfo
		implements DEREncodable {

	private DERObjectIdentifier contentType;
	private AlgorithmIdentifier contentEncryptionAlgorithm;
	private ASN1OctetString encryptedContent;

	public EncryptedContentInfo(ASN1Sequence seq) {
		contentType = (DERObjectIdentifier) seq.getObjectAt(0);
		contentEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		if (seq.getSize() > 2) {
			DERObject content = ((ASN1TaggedObject) seq.getObjectAt(2)).getObject();
			if (content instanceof ASN1OctetString) {
				// primitive, or constructed of one segment
				encryptedContent = (ASN1OctetString) content;
			} else {
				// constructed of several segments
				ByteArrayOutputStream octets = new ByteArrayOutputStream();
				Enumeration e = ((ASN1Sequence) content).getObjects();
				while (e.hasMoreElements()) {
					byte[] segment = ((ASN1OctetString) e.nextElement()).getOctets();
					octets.write(segment, 0, segment.length);
				}
				encryptedContent = new BERConstructedOctetString(octets.toByteArray());
			}
		}
	}

	/**
	 * Creates EncryptedContentInfo structure.
	 *
	 * @param contentType - type of the content.
	 * @param contentEncryptionAlgorithm - algorithm used for encryption.
	 * @param encryptedContent - encrypted content, may be <code>null</code>.
	 */
	public EncryptedContentInfo(DERObjectIdentifier contentType,
								AlgorithmIdentifier contentEncryptionAlgorithm,
								ASN1OctetString encryptedContent) {
		this.contentType = contentType;
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
		this.encryptedContent = encryptedContent;
	}

	public AlgorithmIdentifier getContentEncryptionAlgorithm() {
		return contentEncryptionAlgorithm;
	}

	public ASN1OctetString getEncryptedContent() {
		return encryptedContent;
	}

	/**
	 * Returns a DER encoded object containing this
	 * EncryptedContentInfo structure.
	 *
	 * @return this encrypted content info in a <code>DERObject</code> form.
	 */
	public DERObject getDERObject() {
		ASN1Sequence seq = new BERConstructedSequence();

		seq.addObject(contentType);
		seq.addObject(contentEncryptionAlgorithm);
		if (encryptedContent != null) {
			seq.addObject(new BERTaggedObject(false, 0, encryptedContent));
		}

		return seq;
	}

}
