/*
 * Shares X.509 extension object identifiers as constants, each built once from its dotted form
 * when the interface is initialised.
 */
package com.mimedex.asn1.x509;

import com.mimedex.asn1.DERObjectIdentifier;

/**
 * Object identifiers of the X.509 extensions the code reads (RFC 5280).
 */
public interface X509Extensions
{
    public static final DERObjectIdentifier SubjectAlternativeName = new DERObjectIdentifier("2.5.29.17");
    public static final DERObjectIdentifier CRLNumber = new DERObjectIdentifier("2.5.29.20");
    public static final DERObjectIdentifier ReasonCode = new DERObjectIdentifier("2.5.29.21");
    public static final DERObjectIdentifier CertificatePolicies = new DERObjectIdentifier("2.5.29.32");
    public static final DERObjectIdentifier ExtendedKeyUsage = new DERObjectIdentifier("2.5.29.37");
}
