/*
 * Keeps a context tag number, whether the tag is explicit, and the inner object; constructors
 * without the explicit flag make it explicit. Only the object-less constructors set empty.
 */
package com.mimedex.asn1;

/**
 * A context-specific tagged object [n]. The constructors without an object
 * make an empty one.
 */
public abstract class ASN1TaggedObject extends DERObject
{

    public ASN1TaggedObject(int tagNo)
    {
        this(true, tagNo);
    }

    public ASN1TaggedObject(boolean explicit, int tagNo)
    {
        this.explicit = explicit;
        this.tagNo = tagNo;
        this.empty = true;
    }

    public ASN1TaggedObject(int tagNo, DEREncodable obj)
    {
        this(true, tagNo, obj);
    }

    public ASN1TaggedObject(boolean explicit, int tagNo, DEREncodable obj)
    {
        this.explicit = explicit;
        this.tagNo = tagNo;
        this.obj = obj;
    }

    public int getTagNo()
    {
        return tagNo;
    }

    public boolean isExplicit()
    {
        return explicit;
    }

    /**
     * @return the tagged object, or <code>null</code> if empty.
     */
    public DERObject getObject()
    {
        return obj == null ? null : obj.getDERObject();
    }

    protected int getValueLength(int streamType)
    {
        // Zero when empty or without an object; otherwise the inner object's encoded length for
        // the given stream type.
        return empty || obj == null ? 0 : obj.getDERObject().toDERLength(streamType);
    }

    int tagNo;
    boolean explicit;
    boolean empty;
    DEREncodable obj;
}
