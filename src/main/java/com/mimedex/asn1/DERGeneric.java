package com.mimedex.asn1;

import java.io.IOException;
import java.util.Arrays;

/**
 * A value kept as its identifier octet and contents octets, so that it
 * re-encodes unchanged. The decoder also uses it for the types the code does
 * not read (BOOLEAN, BIT STRING, times, other tags).
 */
class DERGeneric extends DERObject
{

    DERGeneric(int tag, byte bytes[])
    {
        this.tag = tag;
        this.bytes = bytes;
    }

    protected int getValueLength(int streamType)
    {
        return bytes.length;
    }

    void encode(DEROutputStream out)
        throws IOException
    {
        out.writeEncoded(tag, bytes);
    }

    public boolean equals(Object o)
    {
        return o instanceof DERGeneric && ((DERGeneric)o).tag == tag
            && Arrays.equals(((DERGeneric)o).bytes, bytes);
    }

    public int hashCode()
    {
        return tag ^ Arrays.hashCode(bytes);
    }

    final int tag;
    final byte bytes[];
}
