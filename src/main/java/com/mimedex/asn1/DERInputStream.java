/*
 * Reads one tag-length-value at a time and maps it to an object, primitive tags by their tag and
 * constructed ones through buildConstructed. The indefinite length form is accepted only when ber
 * is set. Constructed definite-length contents are read in full first, then parsed again by a
 * nested stream that inherits the ber flag.
 */
package com.mimedex.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * Reads DER encoded objects. A SEQUENCE gives a DERConstructedSequence, a SET
 * a DERConstructedSet, a context tag [n] a DERTaggedObject: explicit holding
 * the element if it is constructed with one element, otherwise implicit holding
 * a sequence of the elements (constructed) or a DEROctetString of the contents
 * octets (primitive).
 */
public class DERInputStream extends FilterInputStream
    implements DERTags, ASN1InputStream
{

    public DERInputStream(InputStream is)
    {
        super(is);
    }

    public DERObject readObject()
        throws IOException
    {
        return readObject(readByte());
    }

    DERObject readObject(int tag)
        throws IOException
    {
        // Low five bits all set mean the high-tag-number form, which this reader rejects.
        if((tag & 0x1f) == 0x1f)
            throw new IOException("unsupported high tag number in " + Integer.toHexString(tag));
        int length = readByte();
        // Indefinite form: elements are read until a zero tag octet, then a second zero is
        // required. For example, 30 80 02 01 05 00 00 gives a sequence holding one INTEGER.
        if(length == 0x80)
        {
            if(!ber)
                throw new IOException("indefinite length in a DER stream");
            Vector elements = new Vector();
            for(int t; (t = readByte()) != 0;)
                elements.addElement(readObject(t));
            if(readByte() != 0)
                throw new IOException("malformed end-of-contents octets");
            return buildConstructed(tag, elements, true);
        }
        if(length > 0x80)
        {
            // Long form: the low seven bits count the length octets. For example, 82 01 2C gives
            // size 2 and length 0x012C = 300.
            int size = length & 0x7f;
            if(size > 4)
                throw new IOException("length too long - " + size + " octets");
            length = 0;
            for(int i = 0; i < size; i++)
                length = length << 8 | readByte();
            // Four length octets with the top bit set overflow into a negative int.
            if(length < 0)
                throw new IOException("negative length");
        }
        // the buffer grows as the contents arrive, not to a length the stream may not hold
        byte bytes[] = new byte[Math.min(length, 0x10000)];
        for(int off = 0, n; off < length; off += n)
        {
            // When full, the buffer doubles, capped at what is left. For a length of 200000 it
            // grows 65536, then 131072, then 200000.
            if(off == bytes.length)
                bytes = Arrays.copyOf(bytes, off + Math.min(length - off, off));
            // read may return fewer bytes than asked, so the loop goes on until off reaches
            // length.
            if((n = read(bytes, off, bytes.length - off)) < 0)
                throw new EOFException("end of stream inside an object");
        }
        if(tag == (SEQUENCE | CONSTRUCTED) || tag == (SET | CONSTRUCTED) || tag == (OCTET_STRING | CONSTRUCTED)
            || (tag & 0xe0) == (TAGGED | CONSTRUCTED))
        {
            ByteArrayInputStream bIn = new ByteArrayInputStream(bytes);
            DERInputStream dIn = new DERInputStream(bIn);
            dIn.ber = ber;
            Vector elements = new Vector();
            // available on the byte array stream is the count still unread, so elements are read
            // until the contents are used up. An element running past them throws EOFException.
            while(bIn.available() > 0)
                elements.addElement(dIn.readObject());
            return buildConstructed(tag, elements, false);
        }
        // A primitive context tag is taken as implicit, its contents kept as an octet string under
        // the tag number.
        if((tag & 0xe0) == TAGGED)
            return new DERTaggedObject(false, tag & 0x1f, new DEROctetString(bytes));
        switch(tag)
        {
        case INTEGER:
            return new DERInteger(tag, bytes);
        case ENUMERATED:
            return new DEREnumerated(bytes);
        case OBJECT_IDENTIFIER:
            return new DERObjectIdentifier(bytes);
        case NULL:
            return new DERNull();
        case OCTET_STRING:
            return new DEROctetString(bytes);
        case IA5_STRING:
            return new DERIA5String(bytes);
        case UTF8_STRING:
        case 0x12: // NumericString
        case 0x13: // PrintableString
        case 0x14: // T61String
        case 0x1a: // VisibleString
        case 0x1b: // GeneralString
        case BMP_STRING:
            return new DERCharString(tag, bytes);
        }
        // Any other tag keeps its identifier and contents octets unchanged.
        return new DERGeneric(tag, bytes);
    }

    private DERObject buildConstructed(int tag, Vector elements, boolean indefinite)
        throws IOException
    {
        ASN1Constructed c;
        if((tag & 0xe0) == (TAGGED | CONSTRUCTED))
        {
            // A constructed tag with exactly one element is taken as explicit. With none or
            // several, it is implicit over a sequence of them.
            if(elements.size() == 1)
            {
                DEREncodable obj = (DEREncodable)elements.elementAt(0);
                return indefinite ? new BERTaggedObject(tag & 0x1f, obj) : new DERTaggedObject(tag & 0x1f, obj);
            }
            // The new sequence's list is replaced by the vector just read.
            c = indefinite ? new BERConstructedSequence() : new DERConstructedSequence();
            c.seq = elements;
            return indefinite ? new BERTaggedObject(false, tag & 0x1f, c) : new DERTaggedObject(false, tag & 0x1f, c);
        }
        if(tag == (SEQUENCE | CONSTRUCTED))
            c = indefinite ? new BERConstructedSequence() : new DERConstructedSequence();
        else
        if(tag == (SET | CONSTRUCTED))
            c = new DERConstructedSet();
        else
        if(tag == (OCTET_STRING | CONSTRUCTED))
        {
            // Segments of a constructed OCTET STRING are joined in order. A segment that is not an
            // octet string fails the cast.
            ByteArrayOutputStream octets = new ByteArrayOutputStream();
            for(int i = 0; i < elements.size(); i++)
                octets.write(((ASN1OctetString)elements.elementAt(i)).getOctets());
            return new BERConstructedOctetString(octets.toByteArray());
        } else
            throw new IOException("unsupported indefinite length object " + Integer.toHexString(tag));
        c.seq = elements;
        return c;
    }

    /**
     * Turns the end of the stream into EOFException, so a -1 is never taken as a tag or length
     * octet.
     */
    private int readByte()
        throws IOException
    {
        int b = read();
        if(b < 0)
            throw new EOFException("end of ASN.1 stream");
        return b;
    }

    /**
     * Set by the BER subclass. Without it, the indefinite length form is an error.
     */
    boolean ber;
}
