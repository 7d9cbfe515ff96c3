package com.mimedex.security.pkcs_7.asn1;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1Set;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DERConstructedSet;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DERObjectIdentifier;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is an helper class to create a PKCS#7 attribute set.
 */
public class Attributes
		implements DEREncodable {

	/**
	 * Maps each attribute type's dotted id string to its value set. The same set object also sits
	 * inside the matching SEQUENCE in attributes, so both fields must be kept in step.
	 */
	private Hashtable values;
	private DERConstructedSet attributes;

	/**
	 * Creates an empty attribute set.
	 */
	public Attributes() {
		values = new Hashtable();
		attributes = new DERConstructedSet();
	}

	/**
	 * Adds a single attribute to the set.
	 * @param type specifies the type of the newly added attribute.
	 * @param value represents the value of the newly added attribute.
	 */
	public void addAttribute(DERObjectIdentifier type,
							 DEREncodable value) {
		if (type == null) {
			throw new NullPointerException("type cannot be null");
		}
		// Keyed by the id string, not the identifier object, so getAttributeValue can look a type
		// up by a plain String.
		DERConstructedSet set = (DERConstructedSet) values.get(type.getId());
		if (set == null) {
			ASN1Sequence seq = new DERConstructedSequence();
			// Each type gets exactly one SEQUENCE {type, SET} entry. Later values for the same
			// type go into this shared set and so also show up in the encoded output.
			values.put(type.getId(), set = new DERConstructedSet());
			seq.addObject(type);
			seq.addObject(set);
			attributes.addObject(seq);
		}
		set.addObject(value);
	}

	/**
	 * Returns a single value from attribute set.
	 * @param oid specifies the attribute.
	 * @param index specifies the position (in case of attribute consists of
	 * several values).
	 * @return returns the value of the attribute, <code>null</code>
	 * if <code>index</code> is greater than attribute values number.
	 */
	public DEREncodable getAttributeValue(String oid,
										  int index) {
		ASN1Set set = (ASN1Set) values.get(oid);
		// Returns null both when the type is absent and when index is at or past the number of
		// values.
		if ((set != null) && (index < set.getSize())) {
			return set.getObjectAt(index);
		}
		return null;
	}

	/**
	 * Tests whether the attribute <code>type</code> is within the set.
	 * Implemented via mapping table lookup.
	 * @param type represents the attribute.
	 * @return returns <code>true</code> if attribute is in the set,
	 * otherwise <code>false</code>.
	 */
	public boolean contains(DERObjectIdentifier type) {
		if (type == null) {
			throw new NullPointerException("type cannot be null");
		}
		return values.containsKey(type.getId());
	}

	/**
	 * Returns a DER encoded object containing this attribute set.
	 * @return this attribute set in a <code>DERObject</code> form.
	 */
	public DERObject getDERObject() {
		// Returns the live set, so later addAttribute calls change it. removeAttribute swaps in a
		// new set, so an object returned earlier still holds the removed entry.
		return attributes;
	}

	public void removeAttribute(DERObjectIdentifier oidType) {
		if (contains(oidType)) {
			DERConstructedSet newAttributes = new DERConstructedSet();
			ASN1Sequence seq;
			Enumeration e = attributes.getObjects();
			while (e.hasMoreElements()) {
				seq = (ASN1Sequence) e.nextElement();
				// Compares by id string, the same key used in values.
				if (!((DERObjectIdentifier)seq.getObjectAt(0)).getId().
					equals(oidType.getId())) {
					newAttributes.addObject(seq);
				}
			}
			values.remove(oidType.getId());
			attributes = newAttributes;
		}
	}

}
