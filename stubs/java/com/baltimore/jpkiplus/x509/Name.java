/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.x509;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * An X.500 distinguished name, read from its RFC 2253 string form ("CN=Test, O=Test, C=CZ").
 */
public class Name
{
    final X500Name name;

    public Name(String dn)
    {
        name = X500Name.getInstance(new X500Principal(dn).getEncoded());
    }
}
