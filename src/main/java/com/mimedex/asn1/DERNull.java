/*
 * ASN.1 NULL value, always sized in DER form and encoded as the NULL tag with an empty body; any
 * two instances compare equal.
 */
package com.mimedex.asn1;

import java.io.IOException;

public class DERNull extends DERObject
    implements DERTags
{

    public DERNull()
    {
        zeroBytes = new byte[0];
    }

    public int toDERLength(int streamType)
    {
        return super.toDERLength(ASN1OutputStream.DER_STREAM);
    }

    protected int getValueLength(int streamType)
    {
        return 0;
    }

    void encode(DEROutputStream out)
        throws IOException
    {
        out.writeEncoded(NULL, zeroBytes);
    }

    public boolean equals(Object o)
    {
        if(o == null || !(o instanceof DERNull))
            return false;
        else
            return true;
    }

    byte zeroBytes[];
}
