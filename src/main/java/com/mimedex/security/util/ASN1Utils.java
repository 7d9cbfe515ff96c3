package com.mimedex.security.util;

import com.mimedex.asn1.BERInputStream;
import com.mimedex.asn1.DERObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads ASN.1 objects, in BER (which includes DER).
 */
public final class ASN1Utils {

    private ASN1Utils() {
    }

    public static DERObject readASN1Object(byte[] bytes) throws IOException {
        return readASN1Object(new ByteArrayInputStream(bytes));
    }

    /**
     * Reads one object from the stream (the stream is left open).
     */
    public static DERObject readASN1Object(InputStream is) throws IOException {
        return new BERInputStream(is).readObject();
    }
}
