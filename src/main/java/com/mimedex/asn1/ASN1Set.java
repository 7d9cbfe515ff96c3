package com.mimedex.asn1;

import java.util.Enumeration;

public abstract class ASN1Set extends ASN1Constructed
{

    ASN1Set()
    {
        super(SET | CONSTRUCTED);
    }

    /**
     * Returns the SET carried by a tagged object.
     * @param obj the tagged object
     * @param explicit <code>true</code> if the tag is explicit, <code>false</code>
     *  for an implicit tag, whose content the decoder gives as the only element
     *  (the tagged object then looks explicit) or as a sequence of the elements
     */
    public static ASN1Set getInstance(ASN1TaggedObject obj, boolean explicit)
    {
        DERObject o = obj.getObject();
        if(o instanceof ASN1Set && (explicit || !obj.isExplicit()))
            return (ASN1Set)o;
        if(explicit)
            throw new IllegalArgumentException("Invalid ASN1Set in tagged object");
        ASN1Set set = new DERConstructedSet();
        if(obj.isExplicit())
        {
            if(o != null)
                set.addObject(o);
        } else
        if(o instanceof ASN1Sequence)
        {
            for(Enumeration e = ((ASN1Sequence)o).getObjects(); e.hasMoreElements();)
                set.addObject((DEREncodable)e.nextElement());
        } else
        {
            throw new IllegalArgumentException("Invalid ASN1Set in tagged object");
        }
        return set;
    }
}
