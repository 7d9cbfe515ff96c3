package com.mimedex.security.pkcs_7;

import com.mimedex.asn1.ASN1InputStream;
import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.BERInputStream;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DEROutputStream;
import com.mimedex.asn1.nist.NISTObjectIdentifiers;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.device.CryptoDevice;
import com.mimedex.security.pkcs_7.asn1.CertificateSet;
import com.mimedex.security.pkcs_7.asn1.ContentInfo;
import com.mimedex.security.pkcs_7.asn1.DigestedData;
import com.mimedex.security.pkcs_7.asn1.EncryptedContentInfo;
import com.mimedex.security.pkcs_7.asn1.EnvelopedData;
import com.mimedex.security.pkcs_7.asn1.IssuerAndSerialNumber;
import com.mimedex.security.pkcs_7.asn1.RecipientInfo;
import com.mimedex.security.pkcs_7.asn1.SignedAndEnvelopedData;
import com.mimedex.security.pkcs_7.asn1.SignedData;
import com.mimedex.security.pkcs_7.asn1.SignerInfo;
import com.mimedex.security.util.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * 
 * Class PKCS7Parser extracts message contents of PKCS#7 message type from given X509Certificate   
 *  Supported PKCS#7 message types:
 *  - Signed-Data (attached and detached),
 *  - Enveloped-Data,
 *  - Signed-and-Enveloped,
 *  - Digested-Data. 
 *  
 *  This class should be thread safe....
 *  
 *  
 */


public class PKCS7Parser 
{	
	/**constructor
	 *@param cryptoDevice crypto device to use for decryption / verification etc...
	 */	
	public PKCS7Parser(CryptoDevice cryptoDevice) 
	{
		this.cryptoDevice=cryptoDevice;
		// Without an explicit provider, the certificate factory provider name defaults to "BC".
		this.certFactoryProvider="BC";
	}

	/**
	 * cfProvider names the certificate factory provider used when parsing the embedded
	 * certificates.
	 */
	public PKCS7Parser(CryptoDevice cryptoDevice,String cfProvider)
	{
		this.cryptoDevice = cryptoDevice;
		this.certFactoryProvider = cfProvider;
	}

	/**Method checks the certificate and returns server's data of signed certificate 
	 * - server's certificate and binary data message  
	 * The message template should be as follows::
	 * <br><br>
	 * <code>
	 * Message = SEQUENCE
	 * {
	 * 	ContentType ContentType = id-signedData
	 * 	Content Content = Signed-Data
	 * }
	 * <br>          
	 * Signed-Data = SEQUENCE
	 * {
	 * Version Version = 1,
	 * Digest-Algorithms Digest-Algorithms,
	 * Content-Info Content-Info,
	 * Certificates Certificates --OPTIONAL if not 
	 * CRLs CRLs --OPTIONAL
	 * Signer-Infos Signer-Info}
	 * (WITH COMPONENTS {..., crls ABSENT })) 
	 * <br>
	 * </code>
             * @param message message to verify. Based on given boolean, the message will be decoded 
             * from Base64.
             * @param bBase64Encoded if true, message will be decoded from Base64.
             * @return message context, including TBS data, signing certificate, unauthenticated and authenticated
             * attributes and signature algorithm used to compute the signature
             * @throws Exception any error...
	 */
	public PKCS7VerifRetStruct getVerifiedMessage(byte[] message, boolean bBase64Encoded) throws Exception
	{
		if(message==null) throw new NullPointerException("message cannot be null");
                
                PKCS7VerifRetStruct result = null;
                // The stream is created before the try, so a Base64 failure escapes as
                // IllegalArgumentException without the failure log below. The other public methods
                // follow the same order.
                InputStream input = getMessageInputStream(message, bBase64Encoded);
                ASN1InputStream bis = new BERInputStream(input);
		boolean bVerified=false;
                
                try{
        		ContentInfo outerContentInfo = new ContentInfo((ASN1Sequence) bis.readObject());
        		// compareTo on the dotted OID strings is zero only for identical strings, so this
        		// is an exact match on the signedData identifier.
        		if(outerContentInfo.getContentType().getId().compareTo(PKCSObjectIdentifiers.signedData.getId())!=0)
                                throw new Exception("not a PKCS#7 signed data message");
                        
        		SignedData signedData = new SignedData((ASN1Sequence) outerContentInfo.getContent());
        		// Only version 1 is accepted; any other value is rejected with its number in the
        		// message.
        		if(!signedData.getVersion().getValue().equals(BigInteger.valueOf(1))) throw new Exception("Expecting version 1, found version - "+signedData.getVersion().getValue().intValue());
        
        		ContentInfo ci = signedData.getContentInfo();
        		// If the inner content is empty the method returns from inside the try with only
        		// the certificates. No signature is checked and neither the verified nor the
        		// not-verified line is logged, though the finally block still closes the streams.
        		// Empty content with no certificates throws.
        		CertificateSet cs = signedData.getCertificates();
        			//if no data, there may still be certificates
        		if(ci.getContent()==null)
        			if(cs!=null)
        				return new PKCS7VerifRetStruct(cs);
        			else
        				throw new Exception("no message content, no certificates");
        
        			//this takes the first SignerInfo but this only works if message contains ONLY one unique signature..
        		SignerInfo si = signedData.getSignerInfo(0);
        			//the signature algorithm is taken from the signer info
        		byte[] origMessage = ((ASN1OctetString)ci.getContent()).getOctets();
        		X509Certificate certificate;
        		// The signer is identified by issuer and serial number, which findSigningCert
        		// matches against the embedded certificates.
        		IssuerAndSerialNumber iss = si.getIssuer();
        		// A missing certificate set is treated the same as a set without the signer's
        		// certificate. The short-circuit keeps findSigningCert from being called when
        		// there is no set.
        		if(cs==null || (certificate=findSigningCert(iss,cs.getDERCertificates(),certFactoryProvider))==null)
        			throw new Exception("signer's certicate not found in message - unable to verify");
        			
        		byte[] signature = si.getSignature();
        		DERObject signedAttrs = si.getSignedAttrs();
        		DERObject unsignerAttrs = si.getUnsignedAttrs();
        		// The signer's digest-encryption OID and digest OID are merged into one signature
        		// algorithm OID for the device. For example, rsaEncryption with id_SHA1 becomes
        		// sha1WithRSAEncryption, and an unsupported pair throws IllegalArgumentException.
        		String signatureAlg = translateMDAlg(si.getDigestEncryptionAlgorithm().getObjectId().getId(),
        				si.getDigestAlgorithm().getObjectId().getId());
        		// When signed attributes are present the signature covers their DER encoding, not
        		// the content. The content is tied to the signature only through the message
        		// digest attribute, so both checks below must pass.
        		if(signedAttrs!=null) //if signed atributes are present then disregard normal digest
        		{
        			ByteArrayOutputStream baos = new ByteArrayOutputStream();
        			DEROutputStream dos = new DEROutputStream(baos);
        
        			try
        			{
        				// The signature covers this DER encoding, so the bytes are taken only
        				// after writeObject has written them.
        				dos.writeObject(signedAttrs);
        				bVerified=cryptoDevice.verifyData(baos.toByteArray(),certificate.getPublicKey(),signature,signatureAlg);
        				// The digest check runs only after the signature over the attributes
        				// holds, so forged attributes never reach it.
        				if(bVerified) //check the message digest
        					bVerified = advancedDigestTest(signedAttrs, cryptoDevice,
        						si.getDigestAlgorithm().getObjectId().getId(), origMessage);
        			}
        			finally
        			{
        				dos.close();
        				baos.close();
        			}
        		} else //no signed attributes, just compute a simple digest test
        			bVerified = cryptoDevice.verifyData(origMessage,certificate.getPublicKey(),signature,signatureAlg);
                        
        		if (bVerified)
        			result = new PKCS7VerifRetStruct(certificate, origMessage, signedAttrs, unsignerAttrs, cs, signatureAlg);
                        
                 }
		catch (Exception e) {logger.logApp(3, "Failed to verify SIGNED message", e); throw e; }
                 finally
                 {
                     // Both streams are closed on every path, including exceptions and the early
                     // certificates-only return.
                     input.close();
                     bis.close();
                 }
                    
                // Reaching this point with bVerified false always throws. Apart from the
                // certificates-only return, this method therefore never returns null, since result
                // is set exactly when the check passed.
                if (bVerified) logger.logApp(2, "SIGNED message verified", null);
                else
                {
                    String szError = "SIGNED message NOT verified";
                    logger.logApp(2, "SIGNED message NOT verified", null);
                    throw new Exception(szError);
                }
		return(result);
	}
        
        /**Method checks the detached signed data including the content data and returns server's data of signed certificate 
         * without the content data in the signed message. If data digest from the paramater is different from one in signed attributes
         * of the message, the message is not verified and an exception is thrown. 
         * See Message template in the method getVerifiedMessage. The ContentInfo must be null
         * @param data actual message that was signed
         * @param message Signed message in the detached form - without content
         * @param bBase64Encoded if true, the message is base64encoded
         * @return content information represented by <code>PKCS7VerifRetStruct</code> structure
         * @throws Exception any exception encountered in the process of digest verification
         */
        
        public PKCS7VerifRetStruct getVerifiedDetachedMessage(byte[] data, byte[] message, boolean bBase64Encoded) throws Exception
	{
		if(data==null) throw new NullPointerException("data cannot be null");
		if(message==null) throw new NullPointerException("message cannot be null");
                
                PKCS7VerifRetStruct result = null;
                InputStream input = getMessageInputStream(message, bBase64Encoded);
		ASN1InputStream bis = new BERInputStream(input);
		boolean bVerified=false;
                try
                {
                    ContentInfo outerContentInfo = new ContentInfo((ASN1Sequence) bis.readObject());
                    if(outerContentInfo.getContentType().getId().compareTo(PKCSObjectIdentifiers.signedData.getId())!=0)
                            throw new Exception("not a PKCS#7 signed data message");
                    
                    SignedData signedData = new SignedData((ASN1Sequence) outerContentInfo.getContent());
                    if(!signedData.getVersion().getValue().equals(BigInteger.valueOf(1))) 
                            throw new Exception("Expecting version 1, found version - "+signedData.getVersion().getValue().intValue());
                    
                    ContentInfo ci = signedData.getContentInfo();
                    // A detached message must carry no content. If content is present its length
                    // is reported, which reads it as an OCTET STRING.
                    if(ci.getContent()!=null)
                            throw new Exception("not a detached signed message. Content present - " +
                                            ((ASN1OctetString)ci.getContent()).getOctets().length+" octets.");

                    CertificateSet cs = signedData.getCertificates();
                    // Certificates are required here because the signer's certificate is looked up
                    // only among those in the message.
                    if(cs==null) throw new Exception("no message content, no certificates");
                    
                    SignerInfo si = signedData.getSignerInfo(0);
                        //the signature algorithm is taken from the signer info
                    X509Certificate certificate;
                    IssuerAndSerialNumber iss = si.getIssuer();
                    if(cs==null || (certificate=findSigningCert(iss,cs.getDERCertificates(),certFactoryProvider))==null)
                            throw new Exception("signer's certicate not found in message - unable to verify");

                    byte[] signature = si.getSignature();
                    DERObject signedAttrs = si.getSignedAttrs();
                    // Without signed attributes there is no message digest to compare against the
                    // caller's data, so such a detached message is rejected before any signature
                    // check.
                    if(signedAttrs==null) 
                            throw new Exception("no signed attributes in the detached message. Unable to verify.");

                    String signatureAlg = translateMDAlg(si.getDigestEncryptionAlgorithm().getObjectId().getId(),
                                    si.getDigestAlgorithm().getObjectId().getId());

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DEROutputStream dos = new DEROutputStream(baos);
                    try
                    {
                            dos.writeObject(signedAttrs);
                            bVerified=cryptoDevice.verifyData(baos.toByteArray(),certificate.getPublicKey(),signature,signatureAlg);
                            if(bVerified) //check the message digest
                            bVerified = advancedDigestTest(signedAttrs, cryptoDevice,
                                    si.getDigestAlgorithm().getObjectId().getId(), data);
                    }
                    finally
                    {
                            dos.close();
                            baos.close();
                    }

                    if (bVerified) 
                        result = new PKCS7VerifRetStruct(certificate, data, signedAttrs, si.getUnsignedAttrs(), cs, signatureAlg);
                }
                catch (Exception e) {logger.logApp(3, "Failed to verify DETACHED SIGNED message", e); throw e; }
                finally
                {
                     input.close();
                     bis.close();
                }
                if (bVerified) logger.logApp(2, "DETACHED SIGNED message verified", null);
                else
                {
                    String szError = "DETACHED SIGNED message NOT verified";
                    logger.logApp(2, "DETACHED SIGNED message NOT verified", null);
                    throw new Exception(szError);
                }
		return(result);

	}

	/**Method that returns the decrypted content (enveloped data) of the message 
	* For this method to work the cryptographic device must have the private key associated
	* with the certificate included in the encrypted data recipient list and the provider of the key must have
	* the same provider ID as the provider ID if the supplied cryptographic device 
	* The message template should be as follows:
	* Message = SEQUENCE
        * { 
        *  ContentType ContentType = id-envelopedData
        *  Content Content = EnvelopedData }
	* <p>	
        * EnvelopedData = SEQUENCE 
        * { 
        *  Version Version, 
        *  RecipientInfos RecipientInfos, 
        *  EncryptedContentInfo EncryptedContentInfo }
	*<p>	
        * EncryptedContentInfo = SEQUENCE 
        * { 
        * ContentType ContentType, 
        * ContentEncryptionAlgorithmIdentifier AlgorithmIdentifier, 
        * [0] IMPLICIT Encrypted Content OPTIONAL }
        *<p>
        * Encrypted Content = ANY DEFINED BY ContentEncryptionAlgorithmIdentifier 
           
	* @param message message to verify. Is decoded if <b>bBase64Encoded</b> is true.
        * @param bBase64Encoded if true, the message is base64encoded
        * @throws Exception any exception encountered in the process
        * @return the decrypted data in <code>PKCS7VerifRetStruct</code> instance
        */
        public PKCS7VerifRetStruct getEnvelopedData(byte[] message, boolean bBase64Encoded) throws Exception
	{
		if(message==null) throw new NullPointerException("message cannot be null");
                
                PKCS7VerifRetStruct result = null;
                InputStream input = getMessageInputStream(message, bBase64Encoded);
                ASN1InputStream bis = new BERInputStream(input);
		boolean bVerified=false;
                
                try{
                    ContentInfo outerContentInfo = new ContentInfo((ASN1Sequence) bis.readObject());
                    if(!outerContentInfo.getContentType().getId().equals(PKCSObjectIdentifiers.envelopedData.getId())) 
                            throw new Exception("not a PKCS#7 enveloped data message");

                    EnvelopedData envData = new EnvelopedData((ASN1Sequence) outerContentInfo.getContent());

                    // The recipient is chosen by matching the device's own certificate, so the
                    // device must hold the private key for one of the listed recipients.
                    RecipientInfo ri = DERUtils.findRecipient(envData.getRecipientInfos(), cryptoDevice.getCert());
                    if (ri == null) throw new Exception("certificate not found among recipients.");

                    String keyEncAlg = ri.getKeyEncryptionAlgID().getObjectId().getId();
                    EncryptedContentInfo eci = envData.getEncryptedContentInfo();
                    String contEncAlg = eci.getContentEncryptionAlgorithm().getObjectId().getId();
                    DEREncodable contEncParam = eci.getContentEncryptionAlgorithm().getParameters();
                    // The content key is unwrapped first and then used, together with the
                    // parameters from the content-encryption identifier, to decrypt the content.
                    byte[] decryptedContent = cryptoDevice.decryptData(cryptoDevice.unwrapKey(ri.getEncryptedKey(), keyEncAlg),contEncParam,
                            eci.getEncryptedContent().getOctets(),contEncAlg);
                    
                    // A null result from decryptData leaves bVerified false, which ends in the
                    // not-verified exception rather than a null return.
                    if (decryptedContent != null)
                    {
                            result = new PKCS7VerifRetStruct(decryptedContent, contEncAlg);
                            bVerified = true;
                    }
                }
                catch (Exception e) {logger.logApp(3, "Failed to verify ENVELOPED message", e); throw e; }
                finally
                {
                    input.close();
                    bis.close();
                }
                    
                if (bVerified) logger.logApp(2, "ENVELOPED message verified", null);
                else
                {
                    String szError = "ENVELOPED message NOT verified";
                    logger.logApp(2, "ENVELOPED message NOT verified", null);
                    throw new Exception(szError);
                }
		return(result);
	}

        /**
        * Method checks the certificate and returns decrypted data from signed and enveloped message type.
        * The cryptoDevice supplied must have the encryption certificate used in the encrypted data recipient 
        * list and must have a private key for that certificate.
        * The provider of the key must have the same provider ID as the provider ID if the supplied cryptographic device
        *<p>
        * The message template is as follows: 
        *<p>
        * Signed-and-Enveloped = SEQUENCE 
        * { 
        * Version Version, 
        * RecipientInfos RecipientInfos, 
        * Digest-Algorithms Digest-Algorithms, 
        * Encrypted-Content-Info Encrypted-Content-Info, 
        * Certificates Certificates --OPTIONAL if not sent 
        * CRLs CRLs --OPTIONAL, 
        * Signer-Infos Signer-Infos 
        *<p>
        * Encrypted-Content-Info = SEQUENCE 
        * { 
        * ContentType ContentType, 
        * ContentEncryptionAlgorithm AlgorithmIdentifier, 
        * [0] EncryptedContent OPTIONAL}

        * @param message message to verify. Is decoded if bBase64Encoded is set to true.
        * @param bBase64Encoded if true, the message will be decoded from Base64
        * @throws Exception any exception encountered in the process
        * @return <code>PKCS7VerifRetStruct</code> instance with parsed message contents
        */
        public PKCS7VerifRetStruct getSignedAndEnvelopedData(byte[] message, boolean bBase64Encoded) throws Exception
	{
		if(message==null) throw new NullPointerException("message cannot be null");
                
                PKCS7VerifRetStruct result = null;
                InputStream input = getMessageInputStream(message, bBase64Encoded);
                ASN1InputStream bis = new BERInputStream(input);
		boolean bVerified=false;
                
                try{
                    ContentInfo outerContentInfo = new ContentInfo((ASN1Sequence) bis.readObject());
                    if(!outerContentInfo.getContentType().getId().equals(PKCSObjectIdentifiers.signedAndEnvelopedData.getId())) 
                            throw new Exception("not a PKCS#7 signed-and-enveloped data message");

                    SignedAndEnvelopedData sigenvData = new SignedAndEnvelopedData((ASN1Sequence)outerContentInfo.getContent());

                    RecipientInfo ri = DERUtils.findRecipient(sigenvData.getRecipientInfos(), cryptoDevice.getCert());
                    // The error names the device certificate's serial number to show which
                    // recipient was looked for.
                    if (ri == null) throw new Exception("certificate not found among recipients - "+cryptoDevice.getCert().getSerialNumber());

                    String keyEncAlg = ri.getKeyEncryptionAlgID().getObjectId().getId();
                    EncryptedContentInfo eci = sigenvData.getEncryptedContentInfo();
                    String contEncAlg = eci.getContentEncryptionAlgorithm().getObjectId().getId();
                    DEREncodable contEncParam = eci.getContentEncryptionAlgorithm().getParameters();
                    // The unwrapped content key is kept in a local because it is needed twice:
                    // once for the content and once for the encrypted signature below.
                    byte[] decryptedKey = cryptoDevice.unwrapKey(ri.getEncryptedKey(), keyEncAlg);
                    byte[] decryptedContent = cryptoDevice.decryptData(decryptedKey, contEncParam,
                            eci.getEncryptedContent().getOctets(), contEncAlg);

                        //this takes the first SignerInfo but this only works if message contains ONLY one unique signature...
                    SignerInfo si = sigenvData.getSignerInfo(0);
                        //the signature algorithm is taken from the signer info
                    X509Certificate certificate;
                    IssuerAndSerialNumber iss = si.getIssuer();
                    CertificateSet cs = sigenvData.getCertificates();
                    if(cs==null || (certificate=findSigningCert(iss,cs.getDERCertificates(),certFactoryProvider))==null)
                            throw new Exception("signer's certicate not found in message - unable to verify");

                    // The signer's signature in this message type is itself encrypted with the
                    // content-encryption key, so it is decrypted with the same key, parameters and
                    // algorithm as the content before it can be verified.
                    byte[] signature = cryptoDevice.decryptData(decryptedKey,contEncParam,si.getSignature(),contEncAlg);
                    String signatureAlg = translateMDAlg(si.getDigestEncryptionAlgorithm().getObjectId().getId(),
                                    si.getDigestAlgorithm().getObjectId().getId());
                    DERObject signedAttrs = si.getSignedAttrs();
                    DERObject unsignerAttrs = si.getUnsignedAttrs();
                            
                    //now check digest against signed message
                    if(signedAttrs!=null) //if signed atributes are present then disregard normal digest
                    {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DEROutputStream dos = new DEROutputStream(baos);

                            try
                            {
                                    dos.writeObject(signedAttrs);
                                    bVerified=cryptoDevice.verifyData(baos.toByteArray(),certificate.getPublicKey(),signature,signatureAlg);
                                    if (bVerified) //check the message digest
                                            bVerified = advancedDigestTest(signedAttrs, cryptoDevice,
                                                    si.getDigestAlgorithm().getObjectId().getId(), decryptedContent);
                            }
                            finally
                            {
                                    dos.close();
                                    baos.close();
                            }
                    } else //no signed attributes, just compute a simple digest test
                            bVerified = cryptoDevice.verifyData(decryptedContent,certificate.getPublicKey(),signature,signatureAlg);														

                    if (bVerified)
                            result = new PKCS7VerifRetStruct(certificate,decryptedContent,signedAttrs,unsignerAttrs,cs,signatureAlg);
                }
                catch (Exception e) {logger.logApp(3, "Failed to verify SIGNED-AND-ENVELOPED message", null); throw e; }
                finally
                {
                    input.close();
                    bis.close();
                }
                    
                if (bVerified) logger.logApp(2, "SIGNED-AND-ENVELOPED message verified", null);
                else
                {
                    String szError = "SIGNED-AND-ENVELOPED message NOT verified";
                    logger.logApp(2, "SIGNED-AND-ENVELOPED message NOT verified", null);
                    throw new Exception(szError);
                }
		return(result);
	}
        /**Method checks the message and returns parsed digested data from the message if present and supported
         * <p>
         * The message is specified as follows:
         * <p>
         * 	Message = SEQUENCE
         * { 
         * ContentType ContentType = id-digestedData 
         * Content Content = Digested-Data
         * }
         * <p>
         * Digested-Data = SEQUENCE 
         * { Version Version, 
         * DigestAlgorithm AlgorithmIdentifier, 
         * contentInfo 
         * ContentInfo, 
         * digest Digest
         * }
         * <p>
         * where Digest is OCTET STRING and should be equal to the digest computed over the content 
         * @param message message to verify. Will be converted from Base64 to plain representation 
         * if bBase64Encoded is true
         * @param bBase64Encoded if true, the message will be decoded from Base64
         * @throws Exception any exception encountered in the process
         * @return <code>PKCS7VerifRetStruct</code> instance with parsed message contents
         */
        public PKCS7VerifRetStruct getDigestedData(byte[] message, boolean bBase64Encoded) throws Exception
	{
		if(message==null) throw new NullPointerException("message cannot be null");
                
                PKCS7VerifRetStruct result = null;
                InputStream input = getMessageInputStream(message, bBase64Encoded);
                ASN1InputStream bis = new BERInputStream(input);
		boolean bVerified=false;
                
                try{
                    ContentInfo outerContentInfo = new ContentInfo((ASN1Sequence) bis.readObject());
                    // Here the identifier objects are compared directly rather than their string
                    // ids.
                    if(!outerContentInfo.getContentType().equals(PKCSObjectIdentifiers.digestedData))
                            throw new Exception("not a PKCS#7 digested data message");

                    DigestedData digestedData = new DigestedData((ASN1Sequence) outerContentInfo.getContent());
                    ContentInfo ci = digestedData.getContentInfo();
                    // Only inline inner content is supported; it is read as an OCTET STRING.
                    if(ci.getContent()==null) 
                            throw new Exception("not a supported content type - "+ci.getContentType().getId());

                    byte[] data = ((ASN1OctetString) ci.getContent()).getOctets();
                    // The digest is recomputed with the algorithm named in the message and
                    // compared with the digest field of the message.
                    byte[] dataDiggest = cryptoDevice.digestData(data, digestedData.getDigestAlgorithm().getObjectId().getId());
                    byte[] digest = digestedData.getDigest().getOctets();
                    bVerified = MessageDigest.isEqual(dataDiggest, digest);
                    // The result carries only the data; the certificate and attribute slots are
                    // null.
                    if (bVerified) result = new PKCS7VerifRetStruct(null, data, null, null);
                }
                catch (Exception e) {logger.logApp(3, "Failed to verify DIGESTED message", e); throw e; }
                finally
                {
                    input.close();
                    bis.close();
                }
                if (bVerified) logger.logApp(2, "DIGESTED message verified", null);
                else
                {
                    String szError = "DIGESTED message NOT verified";
                    logger.logApp(2, "DIGESTED message NOT verified", null);
                    throw new Exception(szError);
                }
		return(result);


	}
	
            /**helper method to get InpustStream on a byte array, also handling Base64Decode
             * if boolean <code>bBase64Encoded</code> is set to true and embeds any exceptions
             * that might occur in Base64 decoding as <code>IllegalArgumentException</code>
             * @param message the message bytes
             * @param bBase64Encoded if true, the message is decoded from Base64 first
             * @return InputStream over the message, or over the decoded message
             */       
            private InputStream getMessageInputStream(byte[] message, boolean bBase64Encoded)
            {
                // Any decoding exception is rethrown as IllegalArgumentException carrying the
                // original exception's text. When bBase64Encoded is false the bytes are read as
                // given.
                if(bBase64Encoded)
        		try
        		{
        			message = Base64Coder.decode(message);
        		}
        		catch(Exception e)
        		{
        			throw new IllegalArgumentException("unable to decode message from Base64 - "+e);
        		}
        
		// Closing a ByteArrayInputStream has no effect, so the callers' close calls on this stream
		// cannot fail.
		return(new ByteArrayInputStream(message));
            }
        /**helper method that does the requested digest over the source data and compares 
         * it with the digest transmited in the message as one of signed message atributes.
         * If the are not equal it basically prevents altering of the content of the message
         * (is reasonably effectively hard to compute a digest of original message such that it 
         * generates identical doigest)
         * @param signedAttrs sequence of signed message attributes.
         * @param cryptoDevice implementation specific class that does the specific cryptography tasks
         * @param digestOID OID identifier of digest algorithm
         * @param origMessage source message whose digest needs to be tested
         * @return true in case of successfull digest test, false another case..
         * @throws Exception in case of unexpected errors.
         */
        private boolean advancedDigestTest(DERObject signedAttrs, CryptoDevice cryptoDevice, 
        	String digestOID, byte[] origMessage) throws Exception
        {
        	// A missing message digest attribute yields false rather than an exception, so the
        	// caller reports the message as not verified.
        	DERObject DERDigest = DERUtils.getAttributeValue(signedAttrs, PKCSObjectIdentifiers.messageDigest.getId());
        	if(DERDigest==null) //no message digest is present among signed attributes - not verified
        	{
        		logger.logApp(1,"no message digest found among signed attributes of the message, returning NOT VERIFIED !",null);
        		return(false);
        	}
        	byte[] digest = ((ASN1OctetString)DERDigest).getOctets();
        	byte[] expDigest = cryptoDevice.digestData(origMessage, digestOID);
        	// MessageDigest.isEqual returns false when the lengths differ, so a digest of another
        	// algorithm or a truncated value fails here instead of throwing.
        	return(MessageDigest.isEqual(digest, expDigest));
		}
        
        /**Helper method that provides given translation rules between certain algorithm identifiers - firstly the encryption algoritm identifier
         * and the digest algorithm...
         *
         * @param encAlgOID digest encryption algorithm identifier
         * @param digAlgOID digest algorithm identifier...
         * @return what seems likely the correct algorithm identifier, otherwise throws an exception...
         */
         private String translateMDAlg(String encAlgOID, String digAlgOID)
         {
        	// Only RSA signatures are mapped. The digest OID selects the matching combined OID,
        	// and an unknown digest under RSA throws.
        	if(PKCSObjectIdentifiers.rsaEncryption.getId().equals(encAlgOID))
        	{
        		if(X509ObjectIdentifiers.id_SHA1.getId().equals(digAlgOID))
        			return(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId());            		
        		if(PKCSObjectIdentifiers.md5.getId().equals(digAlgOID))
        			return(PKCSObjectIdentifiers.md5WithRSAEncryption.getId());
        		if(X509ObjectIdentifiers.ripemd160.getId().equals(digAlgOID))
        			return(X509ObjectIdentifiers.ripemd160WithRSAEncryption.getId());
        		if(NISTObjectIdentifiers.id_sha256.getId().equals(digAlgOID))
        			return(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId());
        		if(NISTObjectIdentifiers.id_sha384.getId().equals(digAlgOID))
        			return(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId());
        		if(NISTObjectIdentifiers.id_sha512.getId().equals(digAlgOID))
        			return(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId());
        		throw new IllegalArgumentException("unsupported digest algorithm - "+digAlgOID);
        	}
        	// A combined RIPEMD-160 with RSA identifier is already a signature algorithm and is
        	// returned as is, whatever the digest OID says.
        	if(X509ObjectIdentifiers.ripemd160WithRSAEncryption.getId().equals(encAlgOID))
        		return(encAlgOID);
        	// Any other digest-encryption algorithm throws IllegalArgumentException, which the
        	// callers log and rethrow.
        	throw new IllegalArgumentException("can't interpret digest encryption algorithm - "+encAlgOID);
        }

            /**override this method to possiby provide different behavior in determining what is the correct signing certificate
             * among all the certificates included in the PKCS#7 message.
             * (in other words, if the message encoder varied from the default standard implementation of the certificate
             * identification OR provides a proprietary way how to identify signing certificate...
             *
             * @param issuer issuer and serial number included in the SignerInfo entry of PKCS#7 message
             * @param certificates enumeration of X509Certificate in the ASN.1 format
             * @param certFactoryProvider String name of the certificate factory provider to instantiate a X509EncodedKey spec from the 
             * <code>certificates</code> enumeration
             * @return resulting X509Certificate instance, or null if not found
             * @throws Exception in case of any unexpected error
             */
            protected X509Certificate findSigningCert(IssuerAndSerialNumber issuer, Enumeration certificates, String certFactoryProvider) throws Exception
            {
                    // A null return makes every verifying method throw "signer's certificate not
                    // found". An override may change the lookup but must keep null for no match.
                    return DERUtils.findCertificate(issuer, certificates, certFactoryProvider);
            }
        /**
         * @return logging header of this class
         */
         
         protected String getAppLogHeader()
         {
            // Fixed log header for this class; subclasses may override it.
            return "CC_Crypto:PKCS7Parser";
         }
         /**
         * cryptographic device
         */            
         private CryptoDevice cryptoDevice;
     
         private String certFactoryProvider;
         /**
          * Both instance fields are assigned only in the constructors and each call keeps its
          * streams in locals. The only state shared between calls is the crypto device and this
          * static logger.
          */
         private static final LLogger logger = LLoggerFactory.getLogger(PKCS7Parser.class);

}
