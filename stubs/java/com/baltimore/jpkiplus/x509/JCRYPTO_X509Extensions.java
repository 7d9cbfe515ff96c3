/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.x509;

import com.baltimore.jpkiplus.x509.extensions.KeyUsage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Extension;

/**
 * An ordered list of certificate extensions.
 */
public class JCRYPTO_X509Extensions
{
    private final List<Extension> extensions = new ArrayList<Extension>();

    public void addExtension(KeyUsage keyUsage) throws IOException
    {
        extensions.add(keyUsage.toExtension());
    }

    public int getNumberExtensions()
    {
        return extensions.size();
    }

    public Extension getExtension(int index)
    {
        return extensions.get(index);
    }
}
