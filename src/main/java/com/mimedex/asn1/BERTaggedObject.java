package com.mimedex.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A tagged object written with indefinite length on a BEROutputStream (an
 * implicit tag takes the form its content has there), in DER otherwise.
 */
public class BERTaggedObject extends DERTaggedObject
{

    public BERTaggedObject(int tagNo, DEREncodable obj)
    {
        super(tagNo, obj);
    }

    public BERTaggedObject(boolean explicit, int tagNo, DEREncodable obj)
    {
        super(explicit, tagNo, obj);
    }

    void encode(DEROutputStream out)
        throws IOException
    {
        if(!(out instanceof BEROutputStream) || empty)
        {
            super.encode(out);
        } else
        if(explicit)
        {
            out.write(TAGGED | CONSTRUCTED | tagNo);
            out.write(0x80);
            out.writeObject(obj);
            out.write(0);
            out.write(0);
        } else
        {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            new BEROutputStream(bOut).writeObject(obj);
            byte bytes[] = bOut.toByteArray();
            bytes[0] = (byte)(bytes[0] & CONSTRUCTED | TAGGED | tagNo);
            out.write(bytes);
        }
    }
}
