package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.x509.X509Name;

/**
 * The IssuerAndSerialNumber class represents the IssuerAndSerialNumber
 * structure as defined in PKCS#7 (RFC 2315).
 * The ASN.1 syntax for this is:
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *   Issuer Name,
 *   serialNumber CertificateSerialNumber
 *   }
 * </pre>
 * Note: X.509 is only supported!
 */
public class IssuerAndSerialNumber
		implements DEREncodable {

	/**
	 * The issuer is kept as a raw sequence and only turned into an X509Name in toString.
	 */
	private ASN1Sequence issuer;
	private DERInteger serialNumber;

	public IssuerAndSerialNumber(ASN1Sequence seq) {
		this.issuer = (ASN1Sequence) seq.getObjectAt(0);
		this.serialNumber = (DERInteger) seq.getObjectAt(1);
	}

	/**
	 * Creates a IssuerAndSerialNumber object out of the given
	 * ASN.1 encoded object.
	 *
	 * @param obj - object to be converted.
	 * @return a new IssuerAndSerialNumber representing the issuer and
	 * serial number for a given object.
	 */
	public static IssuerAndSerialNumber getInstance(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof IssuerAndSerialNumber) {
			return (IssuerAndSerialNumber) obj;
		}
		if (obj instanceof ASN1Sequence) {
			return new IssuerAndSerialNumber((ASN1Sequence) obj);
		}
		if (obj instanceof ASN1TaggedObject) {
			return getInstance(((ASN1TaggedObject) obj).getObject());
		}
		throw new IllegalArgumentException("Invalid IssuerAndSeriaNumber");
	}

	/**
	 * Creates a new parameterized IssuerAndSerialNumber.
	 *
	 * @param issuer - issuer name.
	 * @param serialNumber - certificate serial number.
	 */
	public IssuerAndSerialNumber(DEREncodable issuer,
								 DERInteger serialNumber) {
		// The issuer's DER form must be a sequence, or the cast throws a ClassCastException.
		this.issuer = (ASN1Sequence) issuer.getDERObject();
		this.serialNumber = serialNumber;
	}

	public ASN1Sequence getIssuer() {
		return this.issuer;
	}

	public DERInteger getSerialNumber() {
		return this.serialNumber;
	}

	/**
	 * Tests encapsulated <code>Object</code> for equality with the
	 * given <code>Object</code>.
	 *
	 * @param o object to compare with.
	 * @return true if obj is an IssuerAndSerialNumber object
	 * representing the same value as the encapsulated IssuerAndSerialNumber,
	 * otherwise false.
	 */
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (o instanceof IssuerAndSerialNumber) {
			IssuerAndSerialNumber iObj = (IssuerAndSerialNumber) o;
			// Both parts are compared structurally through the ASN.1 objects' own equals.
			return iObj.getSerialNumber().equals(serialNumber)
					&& iObj.getIssuer().equals(issuer);
		} else if (o instanceof ASN1Sequence) {
			try {
				ASN1Sequence seq = (ASN1Sequence) o;
				return serialNumber.equals(seq.getObjectAt(1))
						&& issuer.equals(seq.getObjectAt(0));
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the string representation of IssuerAndSerialNumber object.
	 *
	 * <issuer>@<number>.
	 *
	 * @return the string representation of this object.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		// Produces the issuer name, then "@", then the serial in decimal. For example, serial 4660
		// gives a string ending in "@4660".
		X509Name issuerName = X509Name.getInstance(issuer);

		result.append(issuerName.toString());
		result.append("@");
		result.append(this.serialNumber.getValue().toString());

		return result.toString();
	}

	/**
	 * Returns a DER encoded object containing this
	 * IssuerAndSerialNumber structure.
	 *
	 * @return this IssuerAndSerialNumber in a <code>DERObject</code> form.
	 */
	public DERObject getDERObject() {
		// Field order matches the parsing constructor: issuer at index 0, serial number at index
		// 1.
		ASN1Sequence seq = new DERConstructedSequence();

		seq.addObject(issuer);
		seq.addObject(serialNumber);

		return seq;
	}

}
