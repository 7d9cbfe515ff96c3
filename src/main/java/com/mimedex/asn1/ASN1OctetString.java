/*
 * Holds the contents of an OCTET STRING as a window of count bytes starting at from in an array,
 * so a segment can share a larger buffer without copying it. Data comes from a byte array, from a
 * whole stream, or from the DER encoding of another object, and getOctets gives it back.
 */
package com.mimedex.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ASN1OctetString extends DERObject
{

    ASN1OctetString(byte string[])
    {
        this(string, 0, string.length);
    }

    /**
     * Reads the whole stream at once: a definite length needs its size.
     */
    ASN1OctetString(InputStream is)
        throws IOException
    {
        this(readAll(is));
    }

    /**
     * Holds the DER encoding of <code>obj</code>.
     */
    ASN1OctetString(DEREncodable obj)
    {
        this(obj.getDERObject().toDERBytes(ASN1OutputStream.DER_STREAM));
    }

    /**
     * The array is kept by reference, not copied, so later writes to it by the caller change this
     * value.
     */
    ASN1OctetString(byte string[], int from, int count)
    {
        this.string = string;
        this.from = from;
        this.count = count;
    }

    public static ASN1OctetString getInstance(Object obj)
    {
        if(obj instanceof ASN1OctetString)
            return (ASN1OctetString)obj;
        else
            throw new IllegalArgumentException("Invalid ASN1OctetString - " + (obj == null ? null : obj.getClass().getName()));
    }

    public byte[] getOctets()
    {
        // When the window covers the whole array, the held array itself is returned and changes to
        // it reach this object. Otherwise count bytes are copied out starting at from.
        if(from == 0 && count == string.length)
            return string;
        byte octets[] = new byte[count];
        System.arraycopy(string, from, octets, 0, count);
        return octets;
    }

    protected int getValueLength(int streamType)
    {
        return count;
    }

    static byte[] readAll(InputStream is)
        throws IOException
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        byte buf[] = new byte[4096];
        // Stops once read returns -1 at the end of the stream, so the whole remaining stream is
        // held in memory.
        for(int n; (n = is.read(buf)) > 0;)
            bOut.write(buf, 0, n);
        return bOut.toByteArray();
    }

    // stays null: the stream constructor reads its data into string
    InputStream is;
    byte string[];
    int from;
    int count;
}
