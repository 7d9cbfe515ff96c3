/*
 * Constants are built once, on first use of the interface, through the dotted-string constructor.
 * Under this arc the .2 branch holds the SHA-2 hashes and the .1 branch the AES modes in CBC.
 */
package com.mimedex.asn1.nist;

import com.mimedex.asn1.DERObjectIdentifier;

/**
 * NIST object identifiers (2.16.840.1.101.3.4): hash and AES algorithms.
 */
public interface NISTObjectIdentifiers
{
    /**
     * SHA-256, SHA-384 and SHA-512, numbered 1 to 3.
     */
    public static final DERObjectIdentifier id_sha256 = new DERObjectIdentifier("2.16.840.1.101.3.4.2.1");
    public static final DERObjectIdentifier id_sha384 = new DERObjectIdentifier("2.16.840.1.101.3.4.2.2");
    public static final DERObjectIdentifier id_sha512 = new DERObjectIdentifier("2.16.840.1.101.3.4.2.3");

    /**
     * AES in CBC mode with 128, 192 and 256-bit keys.
     */
    public static final DERObjectIdentifier id_aes128_CBC = new DERObjectIdentifier("2.16.840.1.101.3.4.1.2");
    public static final DERObjectIdentifier id_aes192_CBC = new DERObjectIdentifier("2.16.840.1.101.3.4.1.22");
    public static final DERObjectIdentifier id_aes256_CBC = new DERObjectIdentifier("2.16.840.1.101.3.4.1.42");
}
