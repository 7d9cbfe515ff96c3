package com.mimedex.asn1;

/**
 * A BIT STRING holding the DER encoding of an object (no unused bits), as a
 * SubjectPublicKeyInfo holds its key.
 */
public class DERBitString extends DERGeneric
{

    public DERBitString(DEREncodable obj)
    {
        super(BIT_STRING, withPadByte(obj.getDERObject().toDERBytes(ASN1OutputStream.DER_STREAM)));
    }

    /**
     * The first contents octet of a BIT STRING counts the unused bits. A new array starts zeroed,
     * so the count is 0.
     */
    private static byte[] withPadByte(byte data[])
    {
        byte bytes[] = new byte[data.length + 1];
        System.arraycopy(data, 0, bytes, 1, data.length);
        return bytes;
    }
}
