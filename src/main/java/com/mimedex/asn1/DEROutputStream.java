/*
 * Writes DER to the wrapped stream: writeObject picks how each object encodes itself, and
 * DERGeneric values call writeEncoded, which writes one identifier octet, the length from
 * writeLength, then the contents octets. lengthEncoded gives the size of such an encoding before
 * it is written.
 */
package com.mimedex.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes ASN.1 objects in DER straight through to the underlying stream
 * (nothing is buffered here).
 */
public class DEROutputStream extends FilterOutputStream
    implements DERTags, ASN1OutputStream
{

    public DEROutputStream(OutputStream os)
    {
        super(os);
    }

    /**
     * FilterOutputStream's own array write sends one byte at a time; this hands the whole block to
     * the wrapped stream in one call.
     */
    public void write(byte b[], int off, int len)
        throws IOException
    {
        out.write(b, off, len);
    }

    /**
     * @return the total length of a definite-length encoding with
     *  <code>valueLength</code> contents octets.
     */
    public static int lengthEncoded(int valueLength)
    {
        // E.g. 300: the loop adds two length octets to the 0x82 prefix, so size 3 and the total is
        // 1+3+300 = 304; up to 127 it is 2 plus the contents.
        int size = 1;
        if(valueLength > 127)
            for(int v = valueLength; v != 0; v >>>= 8)
                size++;
        return 1 + size + valueLength;
    }

    void writeLength(int length)
        throws IOException
    {
        // E.g. 300 is written 82 01 2C: 0x80 with the octet count, then the octets high first;
        // write(int) keeps the low 8 bits, so no mask is needed.
        if(length > 127)
        {
            int size = 0;
            for(int v = length; v != 0; v >>>= 8)
                size++;
            write(0x80 | size);
            for(int i = (size - 1) * 8; i >= 0; i -= 8)
                write(length >> i);
        } else
        {
            write(length);
        }
    }

    void writeEncoded(int tag, byte bytes[])
        throws IOException
    {
        writeEncoded(tag, bytes, 0, bytes.length);
    }

    void writeEncoded(int tag, byte bytes[], int from, int count)
        throws IOException
    {
        write(tag);
        writeLength(count);
        write(bytes, from, count);
    }

    void writeEncoded(int tag, InputStream is)
        throws IOException
    {
        // The stream's content is gathered into one array first, since the length must be written
        // before the contents.
        writeEncoded(tag, ASN1OctetString.readAll(is));
    }

    /**
     * Writes a DERObject, any DEREncodable, or NULL for <code>null</code>.
     */
    public void writeObject(Object obj)
        throws IOException
    {
        // null is written as NULL, the two octets 05 00.
        if(obj == null)
            writeEncoded(NULL, new byte[0]);
        else
        if(obj instanceof DERObject)
            ((DERObject)obj).encode(this);
        else
        if(obj instanceof DEREncodable)
            ((DEREncodable)obj).getDERObject().encode(this);
        else
            throw new IOException("object not DEREncodable - " + obj.getClass().getName());
    }
}
