package com.mimedex.security.cms.asn1;

import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1Set;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DERConstructedSet;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DERObjectIdentifier;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class Attributes implements DEREncodable {

    private final ASN1Set m_Attributes;
    private final Map m_Values;

    public Attributes() {
        m_Attributes = new DERConstructedSet();
        m_Values = new LinkedHashMap<String, ASN1Set>();
    }

    public Attributes(ASN1Set set) {
        m_Attributes = new DERConstructedSet();
        m_Values = new LinkedHashMap<String, ASN1Set>();

        // iterate through attributes
        Enumeration e = set.getObjects();
        while (e.hasMoreElements()) {
            // One sequence there - Sequence of type and values (set)
            ASN1Sequence o = (ASN1Sequence) e.nextElement();
            DERObjectIdentifier oid = (DERObjectIdentifier) o.getObjectAt(0);
            Enumeration en = ((ASN1Set) o.getObjectAt(1)).getObjects();
            // Add every value of this type
            while (en.hasMoreElements()) {
                addAttribute(oid, (DEREncodable) en.nextElement());
            }
        }
    }

    public static Attributes getInstance(Object obj) {
        if (obj == null)
            return null;

        if (obj instanceof Attributes)
            return (Attributes) obj;

        if (obj instanceof ASN1Set)
            return new Attributes((ASN1Set) obj);

        if (obj instanceof ASN1TaggedObject)
            return getInstance(ASN1Set.getInstance((ASN1TaggedObject) obj, false));

        throw new IllegalArgumentException("Invalid Attributes");
    }

    public void addAttribute(DERObjectIdentifier type, DEREncodable value) {
        ASN1Set set = (ASN1Set) m_Values.get(type.getId());
        if (set == null) {
            // New type
            ASN1Sequence seq = new DERConstructedSequence();
            m_Values.put(type.getId(), set = new DERConstructedSet());

            // Add the type and some values to the attribute
            seq.addObject(type);
            seq.addObject(set);

            // Add the type and values to main attribute
            m_Attributes.addObject(seq);
        }
        set.addObject(value);
    }

    /**
     * @return an enumeration with all values of given OID. Returns null if
     *         attribute doesnt exist
     * @param OID
     */
    public Enumeration getAttributeValues(String OID) {
        if (m_Values.get(OID) != null)
            return ((ASN1Set) m_Values.get(OID)).getObjects();
        else
            return null;
    }

    public Map getAttributes() {
        return m_Values;
    }

    public DEREncodable getAttributeValue(String OID, int index) {
        ASN1Set set = (ASN1Set) m_Values.get(OID);
        if ((set != null) && index < set.getSize())
            return set.getObjectAt(index);
        else
            return null;
    }

    /**
     * <p>
     * Whether the {@link Attributes} contain the specified attribute type.
     * </p>
     * 
     * @param type
     *            an attribute type (must be non-<code>null</code>)
     * 
     * @return <code>true</code> if there is an attribute with the specified
     *         type, <code>false</code> otherwise.
     * 
     * @throws NullPointerException
     *             if the given attribute type is null
     */
    public boolean contains(DERObjectIdentifier type) {
        if (type == null) {
            throw new NullPointerException("type cannot be null");
        }
        return m_Values.containsKey(type.getId());
    }

    public DERObject getDERObject() {
        return m_Attributes;
    }
}
