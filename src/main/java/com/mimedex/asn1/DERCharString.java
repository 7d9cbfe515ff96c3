package com.mimedex.asn1;

import java.io.UnsupportedEncodingException;

/**
 * A character string (UTF8String, PrintableString, T61String, IA5String,
 * VisibleString, BMPString, ...) kept as its contents octets.
 */
class DERCharString extends DERGeneric
    implements DERString
{

    DERCharString(int tag, byte bytes[])
    {
        super(tag, bytes);
    }

    public String getString()
    {
        try
        {
            return new String(bytes, tag == UTF8_STRING ? "UTF-8" : tag == BMP_STRING ? "UTF-16BE" : "ISO-8859-1");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }
}
