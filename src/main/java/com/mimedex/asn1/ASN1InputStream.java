/*
 * Reader contract that yields decoded DER objects, then closes.
 */
package com.mimedex.asn1;

import java.io.IOException;

public interface ASN1InputStream
{
    public abstract DERObject readObject() throws IOException;
    public abstract void close() throws IOException;
}
