package com.mimedex.asn1;

import java.io.IOException;
import java.util.Vector;

/**
 * An OCTET STRING written in the constructed, indefinite length form (segments
 * of 1000 octets) on a BEROutputStream, as a primitive DER one otherwise.
 */
public class BERConstructedOctetString extends DEROctetString
{

    public BERConstructedOctetString(byte string[])
    {
        super(string);
    }

    void encode(DEROutputStream out)
        throws IOException
    {
        if(out instanceof BEROutputStream)
        {
            Vector segments = new Vector();
            for(int i = from; i < from + count; i += 1000)
                segments.addElement(new DEROctetString(string, i, Math.min(1000, from + count - i)));
            ((BEROutputStream)out).writeIndefinite(OCTET_STRING | CONSTRUCTED, segments);
        } else
        {
            super.encode(out);
        }
    }
}
