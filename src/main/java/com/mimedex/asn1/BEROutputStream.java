package com.mimedex.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Output stream on which the BER classes (BERConstructedSequence,
 * BERConstructedOctetString, BERTaggedObject) use the indefinite length form;
 * every other object is written in DER as on a DEROutputStream.
 */
public class BEROutputStream extends DEROutputStream
    implements ASN1OutputStream
{

    public BEROutputStream(OutputStream os)
    {
        super(os);
    }

    /**
     * @return an upper bound of the total encoded length, definite or
     *  indefinite, of <code>valueLength</code> contents octets.
     */
    public static int lengthEncoded(int valueLength)
    {
        return DEROutputStream.lengthEncoded(valueLength) + 2;
    }

    void writeIndefinite(int identifier, Vector objects)
        throws IOException
    {
        write(identifier);
        write(0x80);
        for(int i = 0; i < objects.size(); i++)
            writeObject(objects.elementAt(i));
        write(0);
        write(0);
    }
}
