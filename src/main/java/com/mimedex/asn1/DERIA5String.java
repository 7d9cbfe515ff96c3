/*
 * IA5String under tag 0x16; getString reads its octets as ISO-8859-1.
 */
package com.mimedex.asn1;

public class DERIA5String extends DERCharString
{

    DERIA5String(byte bytes[])
    {
        super(IA5_STRING, bytes);
    }
}
