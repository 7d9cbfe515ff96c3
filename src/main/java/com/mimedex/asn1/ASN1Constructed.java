package com.mimedex.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Common part of SEQUENCE and SET: the elements in the order they were added
 * or decoded (a SET is not sorted).
 */
abstract class ASN1Constructed extends DERObject
{

    /**
     * identifier is the full identifier octet that encode writes in front of the contents.
     */
    ASN1Constructed(int identifier)
    {
        this.identifier = identifier;
    }

    public DEREncodable getObjectAt(int index)
    {
        return (DEREncodable)seq.elementAt(index);
    }

    public Enumeration getObjects()
    {
        return seq.elements();
    }

    public int getSize()
    {
        return seq.size();
    }

    public void addObject(DEREncodable obj)
    {
        seq.addElement(obj);
    }

    /**
     * The contents length is the sum of the elements' encoded lengths for the given stream type.
     * An empty SEQUENCE or SET gives 0.
     */
    protected int getValueLength(int streamType)
    {
        int length = 0;
        for(int i = 0; i < seq.size(); i++)
            length += getObjectAt(i).getDERObject().toDERLength(streamType);
        return length;
    }

    void encode(DEROutputStream out)
        throws IOException
    {
        // The elements go to a buffer first because the length octets come before the contents.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DEROutputStream dOut = new DEROutputStream(bOut);
        for(int i = 0; i < seq.size(); i++)
            dOut.writeObject(seq.elementAt(i));
        dOut.close();
        out.writeEncoded(identifier, bOut.toByteArray());
    }

    /**
     * Equal when the DER encodings are equal, so a BER and a DER decoded
     * structure with the same content compare equal.
     */
    public boolean equals(Object o)
    {
        return o == this || o instanceof ASN1Constructed
            && Arrays.equals(toDERBytes(ASN1OutputStream.DER_STREAM), ((DERObject)o).toDERBytes(ASN1OutputStream.DER_STREAM));
    }

    /**
     * This agrees with equals because both use the DER encoding.
     */
    public int hashCode()
    {
        return Arrays.hashCode(toDERBytes(ASN1OutputStream.DER_STREAM));
    }

    final int identifier;
    /**
     * This is not final: DERInputStream puts its own vector of decoded elements here.
     */
    Vector seq = new Vector();
}
