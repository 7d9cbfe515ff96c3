package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DEREncodedObject;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DERTaggedObject;

import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The CertificateSet class holds a sequence of DER encoded certificates
 * as used in PKCS#7 (RFC 2315) structures.
 */
public class CertificateSet
		implements DEREncodable {

	private ASN1Sequence certificates;

	/**
	 * The sequence is held by reference, and addCertificate appends to it directly.
	 */
	public CertificateSet(ASN1Sequence seq) {
		certificates = seq;
	}

	/**
	 * Creates a CertificateSet object out of the given ASN.1 encoded object.
	 * An explicitly tagged object is wrapped into a new sequence.
	 * @return a new CertificateSet representing the certificates
	 * for a given object.
	 */
	public static CertificateSet getInstance(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof CertificateSet) {
			return (CertificateSet) obj;
		}
		if (obj instanceof ASN1Sequence) {
			return new CertificateSet((ASN1Sequence) obj);
		}
		if (obj instanceof DERTaggedObject) {
			DERTaggedObject tObj = (DERTaggedObject) obj;
			// An explicit tag wraps a single certificate, so it is put into a one-element
			// sequence. With an implicit tag the inner object is itself taken as the collection.
			if (tObj.isExplicit()) {
				ASN1Sequence seq = new DERConstructedSequence();
				seq.addObject(tObj.getObject());
				return getInstance(seq);
			} else {
				return getInstance(tObj.getObject());
			}
		}
		throw new IllegalArgumentException("Invalid CertificateSet");
	}

	public Enumeration getDERCertificates() {
		return certificates.getObjects();
	}

	public int getSize() {
		return certificates.getSize();
	}

	public void addCertificate(DEREncodable certificate)
			throws Exception {
		certificates.addObject(certificate);
	}

	public void addCertificate(X509Certificate certificate)
			throws Exception {
		// Stores the certificate's already-encoded bytes as they are. An encoding failure from
		// getEncoded propagates to the caller.
		DEREncodedObject obj = new DEREncodedObject(certificate.getEncoded());
		certificates.addObject(obj);
	}

	public void addCertificates(X509Certificate certificates[])
			throws Exception {
		// Stops at the first failure, and certificates added before it stay in the set.
		for (int i=0; i<certificates.length; ++i) {
				addCertificate(certificates[i]);
		}
	}

	public DERObject getDERObject() {
		return certificates;
	}

}
