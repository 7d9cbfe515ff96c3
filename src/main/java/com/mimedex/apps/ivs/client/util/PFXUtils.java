/*
 * Extracts DER encoded certificates from a PKCS #12 blob by walking its nested ASN.1 structure
 * with direct casts. The single static method parses the outer PFX sequence and takes the authSafe
 * ContentInfo at index 1. It decodes that ContentInfo's octets as a sequence of inner
 * ContentInfos, and for each one of type data it decodes the SafeContents and collects the
 * certificate octets of every certBag. Any structural surprise raises a plain Exception with a
 * short message, and an element of an unexpected ASN.1 type surfaces as a ClassCastException.
 */
package com.mimedex.apps.ivs.client.util;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1TaggedObject;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.security.cms.asn1.Attributes;
import com.mimedex.security.pkcs_7.asn1.ContentInfo;
import com.mimedex.security.util.ASN1Utils;

import java.util.Vector;

/**
 * <code>PFXUtils</code> class provides helper functions relating PKCS #12.<P>
 * 
 */
public class PFXUtils {

    /**
     * Creates a vector of byte arrays, where every element of vector is an DER encoded
     * certificate. Certificates are obtained from PKCS#12 data given in <code>blob</code>.
     *
     * @param blob is byte array containing PKCS#12 data to process
     * @exception Exception if something goes wrong
     * @return vector of byte arrays containing DER encoded certificates
     * @see ContentInfo
     */
    public static Vector getPKCS12Certificates(byte[] blob) throws Exception {
        Vector result = null;

        try {
            result = new Vector();

            // A PFX is a sequence of version, authSafe and optional macData, so requiring exactly
            // three elements rejects a blob that carries no MAC.
            ASN1Sequence PFX = (ASN1Sequence)ASN1Utils.readASN1Object(blob);
            if (PFX.getSize() != 3)
                throw new Exception("not a PKCS12");

            ContentInfo outerCI = ContentInfo.getInstance(PFX.getObjectAt(1));
            // Only an authSafe of type data is walked; signedData and every other content type
            // throw with the OID in the message.
            if (outerCI.getContentType().equals(PKCSObjectIdentifiers.data)) {
                byte[] content = ((ASN1OctetString)outerCI.getContent()).getOctets();
                ASN1Sequence soci = (ASN1Sequence)ASN1Utils.readASN1Object(content);
                for(int i = 0; i < soci.getSize(); i++) {
                    ContentInfo innerCI = ContentInfo.getInstance(soci.getObjectAt(i));
                    // A non-data inner ContentInfo, such as an encrypted one, aborts the whole
                    // call, so a blob that mixes plain and encrypted contents yields no
                    // certificates at all.
                    if (innerCI.getContentType().equals(PKCSObjectIdentifiers.data)) {
                        ASN1Sequence safeContents = (ASN1Sequence)ASN1Utils.readASN1Object(((ASN1OctetString)innerCI.getContent()).getOctets());
                        for(int j=0; j < safeContents.getSize(); j++) {
                            ASN1Sequence safeBag = (ASN1Sequence)safeContents.getObjectAt(j);
                            // Bags whose bagId is not certBag, such as key bags, are skipped
                            // without error.
                            if (safeBag.getObjectAt(0).equals(PKCSObjectIdentifiers.certBag)) {
                                ASN1TaggedObject bagValue = (ASN1TaggedObject)safeBag.getObjectAt(1);
                                // The bag value must be the [0] tagged element; any other tag
                                // number is treated as malformed.
                                if (bagValue.getTagNo() == 0) {
                                    ASN1Sequence certBag = (ASN1Sequence)bagValue.getObject();
                                    if (certBag.getSize() != 2)
                                        throw new Exception("not a PKCS12");

                                    // Only the X.509 certificate type is accepted inside a
                                    // certBag; any other certId throws.
                                    if (!certBag.getObjectAt(0).equals(PKCSObjectIdentifiers.x509certType))
                                        throw new Exception("type of certificate not supported.");

                                    ASN1TaggedObject certificate = (ASN1TaggedObject)certBag.getObjectAt(1);

                                    // The [0] certValue wraps the DER certificate in an OCTET
                                    // STRING, and its contents are added unchanged.
                                    if (certificate.getTagNo() == 0)
                                        result.addElement(((ASN1OctetString)certificate.getObject()).getOctets());
                                    else
                                        throw new Exception("not a PKCS12");

                                    if (safeBag.getSize() > 2)
                                        Attributes.getInstance(safeBag.getObjectAt(2));
                                }
                                else
                                    throw new Exception("not a PKCS12");
                            }
                        }
                    }
                    else
                        throw new Exception("cannot work with this type of PKCS12");
                }
            }
            else if (outerCI.getContentType().equals(PKCSObjectIdentifiers.signedData)) {
                throw new Exception("cannot work with this type of PKCS12 - " + outerCI.getContentType().getId());
            }
            else
                throw new Exception("cannot work with this type of PKCS12 - " + outerCI.getContentType().getId());
        }
        catch (Exception e) {
            throw e;
        }

        // Returns an empty Vector rather than null when no certBag is found, and keeps
        // certificates in the order their bags appear.
        return result;
    }
}
