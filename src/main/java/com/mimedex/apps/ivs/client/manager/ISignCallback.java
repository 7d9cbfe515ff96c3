package com.mimedex.apps.ivs.client.manager;

import com.mimedex.security.pkcs_7.PKCS7Generator;

/**
 * This interface serves to a custom implementation of the pkcs7 signed data object.
 * <p>The custom signed data object must extend PKCS7Generator.
 *
 * <p><b>Extension Example:</b>
 * <pre>
 * class GenPKCS7 extends PKCS7Generator
 * {
 *   public GenPKCS7(PrivateKey signer,
 *               X509Certificate[] X509Cert,
 *               IssuerAndSerialNumber[] CACerts,
 *               String digestAlgOID,
 *               String signerAttrName,
 *               String sdOnly,
 *               short version) throws Exception
 *   {
 *     super(signer,X509Cert,CACerts,digestAlgOID,
 *                 signerAttrName,sdOnly,version);
 *   }
 *
 *   protected void customAttributes()
 *   {
 *     super.customAttributes();
 *     // add your custom code
 *   }
 *
 * }
 * </pre>
 */
public interface ISignCallback
{
    /**
     * Set custom PKCS7 signature values.
     */
    void setCustomAttributes(PKCS7Generator sd);
}
