/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.x509;

import com.baltimore.jpkiplus.x509.utils.Validity;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Issues X.509 v3 certificates for certification requests, built by Bouncy Castle.
 */
public class JCRYPTO_X509CertificateGenerator
{
    private final PrivateKey issuerKey;
    private final Name issuer;

    /**
     * @param issuerKey the key that signs the certificates
     * @param issuer the issuer name
     */
    public JCRYPTO_X509CertificateGenerator(PrivateKey issuerKey, Name issuer)
    {
        this.issuerKey = issuerKey;
        this.issuer = issuer;
    }

    /**
     * Issues a certificate (random serial number, SHA256withRSA) with the subject, public key and
     * requested extensions of the signed request.
     */
    public JCRYPTO_X509Certificate sign(JCRYPTO_X509CertRequest request, Validity validity) throws Exception
    {
        if (request.request == null) throw new IllegalStateException("the request is not signed");
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer.name, new BigInteger(63, new SecureRandom()),
            validity.getNotBefore(), validity.getNotAfter(), request.request.getSubject(), request.request.getSubjectPublicKeyInfo());
        Extensions extensions = request.request.getRequestedExtensions();
        if (extensions != null)
        {
            ASN1ObjectIdentifier[] oids = extensions.getExtensionOIDs();
            for (int i = 0; i < oids.length; i++) builder.addExtension(extensions.getExtension(oids[i]));
        }
        return new JCRYPTO_X509Certificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded());
    }
}
