/*
 * Holds digest and signature algorithm identifiers as constants, created once when the interface
 * is first used.
 */
package com.mimedex.asn1.x509;

import com.mimedex.asn1.DERObjectIdentifier;

public interface X509ObjectIdentifiers
{
    /** SHA-1 (OIW). */
    public static final DERObjectIdentifier id_SHA1 = new DERObjectIdentifier("1.3.14.3.2.26");
    /** RIPEMD-160 (TeleTrusT). */
    public static final DERObjectIdentifier ripemd160 = new DERObjectIdentifier("1.3.36.3.2.1");
    /**
     * Signature algorithm: RIPEMD-160 digest with RSA.
     */
    public static final DERObjectIdentifier ripemd160WithRSAEncryption = new DERObjectIdentifier("1.3.36.3.3.1.2");
}
