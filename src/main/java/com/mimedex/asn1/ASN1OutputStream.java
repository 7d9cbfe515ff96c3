/*
 * Writer contract for ASN.1 objects, with integer codes naming the DER and BER stream types.
 */
package com.mimedex.asn1;

import java.io.IOException;

public interface ASN1OutputStream
{
    public static final int DER_STREAM = 0;
    public static final int BER_STREAM = 1;

    public abstract void writeObject(Object o) throws IOException;
    public abstract void close() throws IOException;
}
