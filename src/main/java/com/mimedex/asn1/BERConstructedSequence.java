package com.mimedex.asn1;

import java.io.IOException;

/**
 * A SEQUENCE written with indefinite length on a BEROutputStream, in DER
 * otherwise.
 */
public class BERConstructedSequence extends DERConstructedSequence
{

    public BERConstructedSequence()
    {
    }

    void encode(DEROutputStream out)
        throws IOException
    {
        if(out instanceof BEROutputStream)
            ((BEROutputStream)out).writeIndefinite(identifier, seq);
        else
            super.encode(out);
    }
}
