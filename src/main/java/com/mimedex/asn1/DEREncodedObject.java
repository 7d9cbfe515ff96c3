/*
 * Wraps bytes that already form a complete encoding, so encoding writes them out unchanged and the
 * reported length is the array length.
 */
package com.mimedex.asn1;

import java.io.IOException;

public class DEREncodedObject extends DERObject
{
    public DEREncodedObject(byte data[])
    {
        // The array is stored as given, not copied, so later changes to it change this object.
        this.data = data;
    }

    public byte[] getBytes()
    {
        return data;
    }

    public boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        if((obj == null) || !(obj instanceof DEREncodedObject))
        {
            return false;
        }
        else
        {       
            DEREncodedObject other = (DEREncodedObject)obj;
            // Content equality: lengths must match, then bytes are compared from the last index
            // down. The index reaches -1 only if no byte differed; two empty arrays give -1 at
            // once.
            if (data.length != other.data.length)
                return false;
            int i;
            for (i=data.length-1; i>=0; i--)
                if (data[i] != other.data[i])
                    break;
            return (i==-1);
        }
    }

    public int toDERLength(int streamType)
    {
        return data.length;
    }

    /**
     * Only the whole encoding's length is known here, so asking for the value part alone throws.
     */
    protected int getValueLength(int streamType)
    {
        throw new UnsupportedOperationException("unable to return VALUE_BYTE_LENGTH()");
    }

    void encode(DEROutputStream out)
        throws IOException
    {
        out.write(data);
    }

    private byte data[];
}
