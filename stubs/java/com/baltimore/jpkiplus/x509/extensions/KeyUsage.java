/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.x509.extensions;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Extension;

/**
 * The key usage extension (RFC 5280, 4.2.1.3), marked critical.
 */
public class KeyUsage
{
    private final org.bouncycastle.asn1.x509.KeyUsage usage;

    /**
     * @param bits the KeyUsage bits by number: digitalSignature (0), nonRepudiation (1), keyEncipherment (2), ...
     * decipherOnly (8)
     */
    public KeyUsage(boolean[] bits)
    {
        int flags = 0;
        for (int i = 0; i < bits.length; i++)
        {
            // bit i of the BIT STRING, in the byte order Bouncy Castle's KeyUsage constants use
            if (bits[i]) flags |= (0x80 >> (i % 8)) << (8 * (i / 8));
        }
        usage = new org.bouncycastle.asn1.x509.KeyUsage(flags);
    }

    /**
     * @return the extension
     */
    public Extension toExtension() throws IOException
    {
        return new Extension(Extension.keyUsage, true, usage.getEncoded());
    }
}
