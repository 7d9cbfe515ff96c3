/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.x509;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * A PKCS#10 certification request (RFC 2986), built by Bouncy Castle.
 */
public class JCRYPTO_X509CertRequest
{
    private final Name subject;
    private final PublicKey publicKey;
    private final List<Extension> extensions = new ArrayList<Extension>();
    PKCS10CertificationRequest request;

    public JCRYPTO_X509CertRequest(Name subject, PublicKey publicKey)
    {
        this.subject = subject;
        this.publicKey = publicKey;
    }

    /**
     * Adds an extension to the extensionRequest attribute.
     */
    public void addExtension(Extension extension)
    {
        extensions.add(extension);
    }

    /**
     * Signs the request (SHA256withRSA) with the private key of its public key.
     */
    public void sign(PrivateKey privateKey) throws OperatorCreationException
    {
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject.name, publicKey);
        if (!extensions.isEmpty())
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new Extensions(extensions.toArray(new Extension[extensions.size()])));
        request = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey));
    }
}
