/*
 * OCTET STRING that is always sized in DER form; its content comes from a byte array, a byte
 * range, a stream or another encodable object, as stored by ASN1OctetString.
 */
package com.mimedex.asn1;

import java.io.IOException;
import java.io.InputStream;

public class DEROctetString extends ASN1OctetString
{

    public DEROctetString(byte string[])
    {
        super(string);
    }

    public DEROctetString(InputStream is)
        throws IOException
    {
        super(is);
    }

    public DEROctetString(DEREncodable obj)
    {
        super(obj);
    }

    public DEROctetString(byte string[], int from, int count)
    {
        super(string, from, count);
    }

    public int toDERLength(int streamType)
    {
        return super.toDERLength(ASN1OutputStream.DER_STREAM);
    }

    void encode(DEROutputStream out)
        throws IOException
    {
        // A stream source takes precedence; otherwise only count bytes starting at from are
        // written.
        if(is != null)
            out.writeEncoded(OCTET_STRING, is);
        else
            out.writeEncoded(OCTET_STRING, string, from, count);
    }
}
