package com.mimedex.asn1;

import java.io.InputStream;

/**
 * Reads BER encoded objects: as DERInputStream, and also the indefinite
 * length form, which gives a BERConstructedSequence, a BERTaggedObject or a
 * BERConstructedOctetString (a SET gives a DERConstructedSet).
 */
public class BERInputStream extends DERInputStream
    implements ASN1InputStream
{

    public BERInputStream(InputStream is)
    {
        super(is);
        ber = true;
    }
}
