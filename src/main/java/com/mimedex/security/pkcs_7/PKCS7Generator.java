package com.mimedex.security.pkcs_7;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1OutputStream;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1Set;
import com.mimedex.asn1.BERConstructedOctetString;
import com.mimedex.asn1.BERConstructedSequence;
import com.mimedex.asn1.BEROutputStream;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DERConstructedSet;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DEREncodedObject;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObjectIdentifier;
import com.mimedex.asn1.DEROctetString;
import com.mimedex.asn1.DEROutputStream;
import com.mimedex.asn1.DERTaggedObject;
import com.mimedex.asn1.nist.NISTObjectIdentifiers;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.AlgorithmIdentifier;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.device.CryptoDevice;
import com.mimedex.security.device.PKCS11Device;
import com.mimedex.security.pkcs_7.asn1.Attributes;
import com.mimedex.security.pkcs_7.asn1.ContentInfo;
import com.mimedex.security.pkcs_7.asn1.DigestedData;
import com.mimedex.security.pkcs_7.asn1.EncryptedContentInfo;
import com.mimedex.security.pkcs_7.asn1.EnvelopedData;
import com.mimedex.security.pkcs_7.asn1.IssuerAndSerialNumber;
import com.mimedex.security.pkcs_7.asn1.RecipientInfo;
import com.mimedex.security.pkcs_7.asn1.SignedAndEnvelopedData;
import com.mimedex.security.util.ASN1Style;
import com.mimedex.security.util.Base64Coder;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;

final public class PKCS7Generator implements ASN1Style
{
    //Constructors--------------------------------------------------------------
    /**
     * Creates a PKCS#7 message generator.
     * @param cryptoDevice A cryptographic device implementing 
     *  signature and encryption cryptographic services as well as
     *  signer's certificate chain provider.
     */
    public PKCS7Generator( CryptoDevice cryptoDevice )
    {
        this.cryptoDevice = cryptoDevice;
        // This also sets the matching SHA-256 digest and rsaEncryption as
        // digestEncryptionAlgorithm.
        setSignatureAlgorithm( PKCSObjectIdentifiers.sha256WithRSAEncryption.getId() );
        keyWrapAlgorithm = new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption, null );
        // contentEncryptionAlgorithm must be set before any call to setDataEncryptionParams or
        // setDataEncryptionAlgorithm, because both read its current object ID or parameters.
        contentEncryptionAlgorithm = new AlgorithmIdentifier( PKCSObjectIdentifiers.des_EDE3_CBC, null );
        // The DigestedData algorithm is separate from the signing digest, though both default to
        // SHA-256.
        setOnlyDigestAlgorithm( NISTObjectIdentifiers.id_sha256.getId() );
        setCertChainMode( true );
    }
    
/*********************************************************************************/
/*                   ***************************** *                               */
/*****************    *  SIGNING SERVICES           *  *****************************/
/*                   *                            * *                               */
/*********************************************************************************/    
    
    /**
     * Creates an SignedData CMS packet. If signed attributes are set, they are
     * signed and <code>data</code> may be <code>null</code>; the message is then
     * created without encapsulated plaintext (see <code>getDetachedSignedMessage</code>).
     * If no signed attributes are set, <code>data</code> itself is signed and
     * cannot be <code>null</code>.
     * @param data Data (plaintext) to be signed. Can be <code>null</code>, see the
     *  description of the method for details. 
     * @param bBase64Encode parameter indicating whether the final message 
     *  should be BASE64 encoded.
     * @return Binary CMS message (or its base64 encoded representation
     *  if <code>bBase64Encode</code> is <code>true</code> ).
     * @throws Exception if an error occurs during the process.
     */
    public byte[] getSignedMessage( byte[] data, boolean bBase64Encode ) throws Exception
    {
        byte[] bResult = null;
        try
        {   byte[] toBeSignedData;
            // This only adds a messageDigest attribute when signed attributes already exist and
            // lack one. With no signed attributes it does nothing, and data is signed directly. It
            // must run before the encoding below so the digest is inside the signed bytes.
            if( data != null ) advancedDigestSet( m_digestAlgOID, cryptoDevice, data, false );
            if( authAttributes != null )
            {   ///Signed attributes must be DER-encoded.
                // The signature covers the DER encoding of the attribute set, whatever the
                // generator style. The buffer is pre-sized to that DER length; this is only an
                // initial capacity.
                ByteArrayOutputStream baos = new ByteArrayOutputStream( authAttributes.getDERObject().toDERLength( ASN1OutputStream.DER_STREAM ) );
                ASN1OutputStream der = new DEROutputStream( baos );
                try{
                    der.writeObject( authAttributes );
                    toBeSignedData = baos.toByteArray();
                }
                finally
                {   der.close();
                    baos.close();
                }
            }
            else
            {   if( data == null )
                    throw new IllegalArgumentException( "data cannot be null, if no signed attribute set" );
                toBeSignedData = data;
            }

            byte[] signatureData = null;
            // A precomputed signature is used as given, without checking it against
            // toBeSignedData. It stays set for every later call until setPrecomputedSignature
            // replaces it.
            if( m_precomputedSignature == null )
            {   //Pokud je nastaven PIN politruk, pouzije se pro signData
                // The PIN policy reaches only a PKCS11Device. For other devices it is ignored and
                // signing goes ahead without it.
                if( m_pinPolicyBytes != null && cryptoDevice instanceof PKCS11Device ) {
                    logger.logApp(1, "Applying the PIN policy parameter.", null);
                    
                    //Nastavi PIN politruk
                    ( ( PKCS11Device ) cryptoDevice).setPinPolicyBytes( m_pinPolicyBytes );
                    
                    //Provede podepsani
                    signatureData = cryptoDevice.signData( toBeSignedData, m_signatureAlg );
                    
                    //Vynuluje PIN politruka
                    ( ( PKCS11Device ) cryptoDevice ).clearPINPolicy();
                }
                else  {
                    signatureData = cryptoDevice.signData( toBeSignedData, m_signatureAlg );
                }
            }
            else
            {   signatureData = m_precomputedSignature;
            }
            // The callback also sees a precomputed signature. An exception from it aborts the
            // message and is rethrown to the caller.
            if( m_SignCallback != null )
            {   m_SignCallback.onSignatureCreated( this, signatureData );
            }
            ///Creating contents of SignedData
            ASN1Sequence sdContent = new BERConstructedSequence(); //SignedData
            // version 1 with an issuerAndSerialNumber signer identifier.
            sdContent.addObject( new DERInteger( 1 ) ); //version
            ASN1Set identifiers = new DERConstructedSet(); //digestAlgorithms
            // There is a single signer, so the set holds exactly one digest algorithm, the same
            // one the SignerInfo declares.
            identifiers.addObject( new AlgorithmIdentifier( m_digestAlgOID, null ) );
            sdContent.addObject( identifiers );
            // When data is null, OctetStringByStyle returns null and ContentInfo carries no
            // content. That null content is what makes the message detached.
            sdContent.addObject( new ContentInfo( m_DataContentType, OctetStringByStyle( data ) ) ); //contentInfo
            ASN1Set certChain = new DERConstructedSet(); //certificates
            X509Certificate[] certs = null;
            // In chain mode the device must supply the whole chain. Otherwise only the signer
            // certificate goes in. An empty chain here produces an empty certificates set, with no
            // error.
            if( bCertChainMode ) certs = cryptoDevice.getCertChain();
            else                 certs = new X509Certificate[] { cryptoDevice.getCert() };
            
            for (int i = 0; i < certs.length; i++)
                certChain.addObject( new DEREncodedObject( certs[i].getEncoded() ) );
            // Certificates are tagged implicit [0] inside SignedData.
            sdContent.addObject( new DERTaggedObject( false, 0, certChain ) );
            ///Creating contents of SignerInfo
            ASN1Sequence siContent = new DERConstructedSequence();
            siContent.addObject( new DERInteger( 1 ) ); //version
            // The signer is always identified by issuer and serial number of getCert(), whatever
            // the chain mode.
            siContent.addObject( DERUtils.getIssuerAndSN( cryptoDevice.getCert() ) ); //Vytvori sekvenci z issuer a SN
            siContent.addObject( new AlgorithmIdentifier( m_digestAlgOID, null ) ); //digestAlgorithm
            if( authAttributes != null )
            {   //authAttributes
                // The exact DER bytes that were signed are embedded as implicit [0] rather than
                // re-encoding authAttributes, so the signed attributes in the message always match
                // the signature input byte for byte.
                siContent.addObject( new DERTaggedObject( false, 0, new DEREncodedObject( toBeSignedData ) ) );
            }
            // This is always rsaEncryption, set together with the digest OID in
            // setSignatureAlgorithm.
            siContent.addObject( m_digEncryptAlg ); //digestEncryptionAlgorithm
            siContent.addObject( new DEROctetString( signatureData ) );
            if( unAuthAttributes != null )
            {   //unAuthAttributes
                // Unsigned attributes are outside the signature. They are encoded freshly on each
                // call as implicit [1].
                siContent.addObject( new DERTaggedObject( false, 1, unAuthAttributes ) );
            }
            ASN1Set sis = new DERConstructedSet();
            sis.addObject( siContent ); //SignerInfo goes into SignerInfoSet
            sdContent.addObject( sis ); //and then into SignedData structure
            ////Creates ContentInfo, which is the top level element of CMS structure
            ContentInfo outerContentInfo = new ContentInfo( PKCSObjectIdentifiers.signedData, sdContent );
            // The buffer is sized with the same stream type that OutputStreamByStyle picks on the
            // next line, so the capacity estimate matches the encoding that gets written.
            ByteArrayOutputStream baos = new ByteArrayOutputStream( outerContentInfo.getDERObject().toDERLength( OutputStreamTypeByStyle() ) );
            ASN1OutputStream derOut = OutputStreamByStyle( baos );
            try
            {   derOut.writeObject( outerContentInfo );
                bResult = baos.toByteArray();
            }
            finally
            {   derOut.close();
                baos.close();
            }
        }
        catch( Exception ex )
        {   logger.logApp( 3, "Failed to generate SIGNED message", ex );
            throw ex;
        }
        //Performing final outer BASE64 encoding
        if( bResult != null && bBase64Encode ) bResult = Base64Coder.encode( bResult );
        return bResult;
    }
    
    public byte[] getDetachedSignedMessage( boolean bBase64Encode ) throws Exception
    {   ///Check if messageDigest attribute value is set
        // There is no data to digest here, so the messageDigest attribute must already hold the
        // digest of the detached content. Otherwise the message could not be verified.
        if( authAttributes == null || !authAttributes.contains( PKCSObjectIdentifiers.messageDigest ) )
            throw new IllegalStateException( "there must be messageDigest signed attribute set" );
        return getSignedMessage( null, bBase64Encode );
    }
    
    /**
     * Creates a signed CMS message without encapsulated plaintext. The
     * messageDigest signed attribute is computed from <code>data</code> with the
     * current digest algorithm, unless it is already set, in which case the
     * stored value is used.
     * @param data Data whose digest is put into the messageDigest signed attribute.
     * @param bBase64Encode if true base64 encoding is used to encode the output CMS packet.
     * @return The signed CMS message.
     * @throws java.lang.Exception if an error occurs during the process.
     */
    public byte[] getDetachedSignedMessage( byte[] data, boolean bBase64Encode ) throws Exception
    {
        // createSA true creates the signed attribute set if needed, so this path always signs
        // attributes and never the data itself.
        advancedDigestSet( m_digestAlgOID, cryptoDevice, data, true );
        return getSignedMessage( null, bBase64Encode );
    }
    
    private boolean advancedDigestSet( DERObjectIdentifier digestAlgOID,
        CryptoDevice digestDevice, byte[] data, boolean createSA ) throws Exception
    {
        // With createSA false and no signed attributes, nothing is added. The caller then signs
        // the raw data instead.
        if( authAttributes == null && !createSA ) return false;
        DEREncodable derDigest = null;
        // Only the first value of the messageDigest attribute is looked at.
        if( authAttributes != null ) derDigest = authAttributes.getAttributeValue( PKCSObjectIdentifiers.messageDigest.getId(), 0 );
        if( derDigest != null )
        {   //Check digest length
            byte[] digestBytes = ASN1OctetString.getInstance( derDigest ).getOctets();
            // A length mismatch is logged and not thrown, so a caller-supplied digest of the wrong
            // size still yields a message that cannot be verified.
            if( !com.mimedex.security.cms.utils.DERUtils.matchDigestLength( digestAlgOID.getId(), digestBytes ) )
            {   logger.logApp( 3, "WARNING: incorrect digest length in messageDigest signed attribute (" +
                    digestBytes.length + " bytes). CMS message will be unverifiable.", null );
            }
            // An existing messageDigest value is never recomputed, even when different data is
            // passed in. A wrong length only produces the warning above, and the message is still
            // built.
            return false;
        }
        // The digest uses the same algorithm the SignerInfo declares. This keeps the messageDigest
        // value consistent with digestAlgorithm.
        addSignedAttribute( PKCSObjectIdentifiers.messageDigest,
            new DEROctetString( digestDevice.digestData( data, digestAlgOID.getId() ) ) );
        return true; //digest was added
    }

    
    //Signed attrs.
    private Attributes authAttributes = null;
        
    /**
     * add the authenticated attribute for the message
     * @param type ObjectIdentifier of the attribute
     * @param value certain value of the attribute 
     */
    final public void addSignedAttribute( DERObjectIdentifier type, DEREncodable value )
    {
        // A null set means "sign the data directly". The first added attribute switches signing to
        // the attribute set, and resetSignedAttributes switches it back.
        if( authAttributes == null ) authAttributes = new Attributes();
        authAttributes.addAttribute( type, value );
    }
    
    /**
     * delete generated authenticated attrs
     */    
    final public void resetSignedAttributes()
    {   authAttributes = null;
    }
    
    
    //UnAuth attrs.
    private Attributes unAuthAttributes = null;

    /**
     * add the unauthenticated attribute for the message
     * @param type ObjectIdentifier of the attribute
     * @param value certain value of the attribute 
     */
    final public void addUnsignedAttribute( DERObjectIdentifier type, DEREncodable value )
    {   if( unAuthAttributes == null ) unAuthAttributes = new Attributes();
        unAuthAttributes.addAttribute( type, value );
    }

    /**
     * delete generated unauthenticated attrs
     */
    final public void resetUnsignedAttributes()
    {   unAuthAttributes = null;
    }
    
    //Alg. ids
    private String m_signatureAlg;
    /**
     * This drives the messageDigest attribute, the digestAlgorithms set and the SignerInfo
     * digestAlgorithm. It is changed only through setSignatureAlgorithm.
     */
    private DERObjectIdentifier m_digestAlgOID;
    private AlgorithmIdentifier m_digEncryptAlg;
    /**
     * set the signature algorithm. In the moment we don't test whether adequately
     * keys are used
     * @param szAlgorithmOID string expression of OID of the algorithm
     */
    final public void setSignatureAlgorithm( String szAlgorithmOID )
    {   DERObjectIdentifier digestAlgOID = ( DERObjectIdentifier )OIDS.get( szAlgorithmOID );
        if( digestAlgOID != null )
        {   m_signatureAlg = szAlgorithmOID;
            m_digestAlgOID = digestAlgOID;
            m_digEncryptAlg = new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption, null );
        }
        else throw new IllegalArgumentException( "unknown signature algorithm - " + szAlgorithmOID );
    }
    
    /**
     * @return The signature algorithm.
     */
    public String getSignatureAlgorithm()
    {   return m_signatureAlg;
    }
    
    /**
     * @return The digest algorithm.
     */
    public String getDigestAlgorithm()
    {   return m_digestAlgOID.getId();
    }
    
    //Mapping between signature algorithm OIDs and digest algorithm OIDs
    private static Hashtable OIDS;
    
    /**
     * Every supported signature algorithm here is RSA-based. That matches m_digEncryptAlg always
     * being rsaEncryption.
     */
    static
    {   OIDS = new Hashtable();
        OIDS.put( PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), X509ObjectIdentifiers.id_SHA1 );
        OIDS.put( PKCSObjectIdentifiers.md5WithRSAEncryption.getId(), PKCSObjectIdentifiers.md5 );
        OIDS.put( X509ObjectIdentifiers.ripemd160WithRSAEncryption.getId(), X509ObjectIdentifiers.ripemd160 );
        OIDS.put( PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), NISTObjectIdentifiers.id_sha256 );
        OIDS.put( PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(), NISTObjectIdentifiers.id_sha384 );
        OIDS.put( PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), NISTObjectIdentifiers.id_sha512 );
    }
    
    /**
     * Sets a sign callback which is called each time 
     * right after a signature is calculated.
     * @param callback SignCallback responsibe for the event.
     */
    public void setSignCallback( ISignCallback callback )
    {   m_SignCallback = callback;
    }
    private ISignCallback m_SignCallback = null;
  
/*********************************************************************************/
/*                   **************************** *                              */
/*****************    *  ENCRYPTION SERVICES        *  ****************************/
/*                   *                            * *                              */
/*********************************************************************************/
    
    /**
     * creates a ENC message
     * @param data byte array to enveloping
     * @param bBase64Encode parameter indicating whether the final message
     * have to be BASE64 encoded
     * @return the ENC CMS object
     * @throws Exception
     */
    public byte[] getEnvelopedMessage( byte[] data, boolean bBase64Encode ) throws Exception
    {   byte[] bResult = null;
        if( data == null ) throw new NullPointerException( "data cannot be null" );
        try
        {   //Generate session key
            // One session key per message is wrapped separately for every recipient.
            SecretKey secretKey = cryptoDevice.generateSessionKey( contentEncryptionAlgorithm.getObjectId().getId() );
            EnvelopedData envelopedData;
            // The two vectors are parallel: entry i of each belongs to the same recipient.
            // addRecipient and resetRecipients keep them the same length, and they are walked in
            // lockstep.
            Enumeration e = m_recipientIssuers.elements();
            Enumeration f = m_recipientPK.elements();
            // The do-while below needs at least one recipient, which this check guarantees.
            if( !e.hasMoreElements() ) throw new Exception( "no recipient defined. Use addRecipient()." );
            envelopedData = new EnvelopedData( ( EncryptedContentInfo )null );
            do{
                byte[] encryptedKey = cryptoDevice.wrapKey( secretKey, ( PublicKey )f.nextElement(), keyWrapAlgorithm.getObjectId().getId() );
                RecipientInfo ri = new RecipientInfo( ( IssuerAndSerialNumber )e.nextElement(), keyWrapAlgorithm, encryptedKey );
                envelopedData.addRecipientInfo( ri );
            }while(e.hasMoreElements());
            // A new IV is made for each message and stored in contentEncryptionAlgorithm's
            // parameters. It must be stored before the EncryptedContentInfo is built, because that
            // takes the AlgorithmIdentifier carrying the IV. The generator keeps the last IV
            // afterwards.
            byte[] iv = cryptoDevice.generateIV( contentEncryptionAlgorithm.getObjectId().getId() );
            setDataEncryptionParams( iv );
            byte[] encryptedContent = cryptoDevice.encryptData( secretKey, iv, data, contentEncryptionAlgorithm.getObjectId().getId() );
            // The encrypted content is always declared as the data content type.
            EncryptedContentInfo eci = new EncryptedContentInfo( m_DataContentType,
                contentEncryptionAlgorithm, OctetStringByStyle( encryptedContent ) );
            envelopedData.setEncryptedContentInfo( eci );

            ContentInfo outerContentInfo = new ContentInfo( PKCSObjectIdentifiers.envelopedData, envelopedData );
            ByteArrayOutputStream baos = new ByteArrayOutputStream( outerContentInfo.getDERObject().toDERLength( OutputStreamTypeByStyle() ) );
            ASN1OutputStream derOut = OutputStreamByStyle( baos );
            try
            {   derOut.writeObject( outerContentInfo );
                bResult = baos.toByteArray();
            }
            finally
            {   baos.close();
                derOut.close();
            }
        }catch( java.lang.Exception ex )
        {   logger.logApp( 3, "Failed to generate ENVELOPED message", ex );
            throw ex;
        }
        if( bBase64Encode ) bResult = Base64Coder.encode( bResult );
        return bResult;
    }
    
    /**
     * add a ENC recipient
     * @param certificate recipient's certificate containing the public key to encrypt the session key
     * @throws Exception
     */
    public void addRecipient( X509Certificate certificate ) throws Exception
    {   m_recipientIssuers.addElement( DERUtils.getIssuerAndSN( certificate ) );
        m_recipientPK.addElement( certificate.getPublicKey() );
    }
    
    /**
     * delete all recipients
     */
    public void resetRecipients()
    {   m_recipientIssuers = new Vector();
        m_recipientPK = new Vector();
    }
    private Vector /*< IssuerAndSerialNumber >*/ m_recipientIssuers = new Vector();
    private Vector /*< PublicKey >*/              m_recipientPK = new Vector();
    
    //Algorithms used in Encryption services
    private AlgorithmIdentifier contentEncryptionAlgorithm;
    private AlgorithmIdentifier keyWrapAlgorithm;
    //Algorithm used in Digest services
    private DERObjectIdentifier m_OnlyDigestAlgorithm;
    
/*********************************************************************************/
/*                   *************************************** *                   */
/*****************    *  SIGNED AND ENVELOPED SERVICES      *  ******************/
/*                   *                                     * *                   */
/*********************************************************************************/
    
    /**
     * creates a SignedAndEnvelopedData CMS message
     * @param data are the bytes to process
     * @param bBase64Encode parameter indicating whether the final message have to be BASE64 encoded
     * @return CMS message with SignedAndEnveloped data
     * @throws Exception
     */
    public final byte[] getSignedAndEnvelopedMessage( byte[] data, boolean bBase64Encode ) throws Exception
    {   byte[] bResult = null;
        if( data == null ) throw new NullPointerException( "data cannot be null" );
        try
        {   //Generate session key
            SecretKey key = cryptoDevice.generateSessionKey( contentEncryptionAlgorithm.getObjectId().getId() );
            SignedAndEnvelopedData sed;
            Enumeration e = m_recipientIssuers.elements();
            Enumeration f = m_recipientPK.elements();
            if( !e.hasMoreElements() ) throw new Exception( "no recipient defined. Use addRecipient()." );
            sed = new SignedAndEnvelopedData( ( EncryptedContentInfo )null );
            do{
                byte[] encryptedKey = cryptoDevice.wrapKey( key, ( PublicKey )f.nextElement(), keyWrapAlgorithm.getObjectId().getId() );
                RecipientInfo ri = new RecipientInfo( ( IssuerAndSerialNumber )e.nextElement(), keyWrapAlgorithm, encryptedKey );
                sed.addRecipientInfo( ri );
            }while(e.hasMoreElements());
            X509Certificate[] certs;
            // This message always carries the device's full chain, regardless of setCertChainMode.
            certs  = cryptoDevice.getCertChain();
            for (int i = 0; i < certs.length; i++) sed.addCertificate( certs[i] );
            ///Creating SignerInfo
            ASN1Sequence siContent = new DERConstructedSequence();
            siContent.addObject( new DERInteger( 1 ) ); //version
            siContent.addObject( DERUtils.getIssuerAndSN( cryptoDevice.getCert() ) );
            //Signing data
            byte[] toBeSignedData;
            // Unlike getSignedMessage, no messageDigest attribute is added automatically here. The
            // attribute set is signed exactly as the caller built it.
            if( authAttributes != null )
            {   ///Signed attributes must be DER-encoded.
                ByteArrayOutputStream lbaos = new ByteArrayOutputStream();
                ASN1OutputStream ldos = new DEROutputStream( lbaos );
                ldos.writeObject( authAttributes );
                toBeSignedData = lbaos.toByteArray();
                ldos.close();
                lbaos.close();
            }
            else toBeSignedData = data;
            // The signature is always computed by the device here. The precomputed signature, the
            // PIN policy and the sign callback are not used on this path.
            byte[] signature = cryptoDevice.signData( toBeSignedData, m_signatureAlg );
            // The single signer's digest algorithm is also listed at the SignedAndEnvelopedData
            // level.
            sed.addDigestAlgorithm( new AlgorithmIdentifier( m_digestAlgOID, null ) );
            //add digestAlg.
            siContent.addObject( new AlgorithmIdentifier( m_digestAlgOID, null ) );
            // The same bytes that were signed are embedded as implicit [0] authenticated
            // attributes.
            if( authAttributes != null )
            {   siContent.addObject( new DERTaggedObject( false, 0, new DEREncodedObject( toBeSignedData ) ) );
            }
            //digestEncryptAlg
            siContent.addObject( m_digEncryptAlg );
            //Encrypting signature
            byte[] iv = cryptoDevice.generateIV();
            // The IV is stored in the algorithm parameters before encrypting. The same IV value
            // then serves both the signature and the content encryption below.
            setDataEncryptionParams( iv );
            byte[] encryptedSignature = cryptoDevice.encryptData( key, iv, signature, contentEncryptionAlgorithm.getObjectId().getId() );
            siContent.addObject( new DEROctetString( encryptedSignature ) );
            if( unAuthAttributes != null )
            {   //unAuthAttributes
                siContent.addObject( new DERTaggedObject( false, 1, unAuthAttributes ) );
            }
            sed.addSignerInfo( siContent );
            //Encrypting data
            byte[] encryptedContent = cryptoDevice.encryptData( key, iv, data, contentEncryptionAlgorithm.getObjectId().getId() );
            EncryptedContentInfo eci = new EncryptedContentInfo( m_DataContentType, 
                contentEncryptionAlgorithm, OctetStringByStyle( encryptedContent ) );
            sed.setEncryptedContentInfo( eci );

            ContentInfo outerContentInfo = new ContentInfo( PKCSObjectIdentifiers.signedAndEnvelopedData, sed );
            ByteArrayOutputStream baos = new ByteArrayOutputStream( outerContentInfo.getDERObject().toDERLength( OutputStreamTypeByStyle() ) );
            ASN1OutputStream derOut = OutputStreamByStyle( baos );
            try
            {   derOut.writeObject( outerContentInfo );
                bResult = baos.toByteArray();
            }
            finally
            {   baos.close();
                derOut.close();
            }
        }catch( java.lang.Exception ex )
        {   logger.logApp( 3, "Failed to generate SIGNED-AND-ENVELOPED message", ex );
            throw ex;
        }
        if( bBase64Encode ) bResult = Base64Coder.encode( bResult );
        return bResult;
    }
    
    /**
     * set OID of the algorithm used for wrapping the session key
     * @param szAlgorithmOID is the OID string identifying the algorithm
     */
    public void setKeyWrapAlgorithm( String szAlgorithmOID )
    {   keyWrapAlgorithm = new AlgorithmIdentifier( new DERObjectIdentifier( szAlgorithmOID ), null );
    }
   
    /**
     * set OID of sym. encryption algorithm used for data encryption
     * @param szAlgorithmOID is the OID algorithm string
     */
    public void setDataEncryptionAlgorithm( String szAlgorithmOID )
    {   contentEncryptionAlgorithm = new AlgorithmIdentifier(
            new DERObjectIdentifier( szAlgorithmOID ), contentEncryptionAlgorithm.getParameters() );
    }
   
    /**
     * set parameters for encryption algorithm
     * @param iv are the parameters to set
     */
    public void setDataEncryptionParams( byte[] iv )
    {   DEROctetString parameters = null;
        // A null IV leaves the algorithm parameters absent.
        if( iv != null ) parameters = new DEROctetString( iv );
        setDataEncryptionParams( parameters );
    }

    /**
     * set encryption algorithm profile
     * @param derParams are the DEREncodable profile and parameters
     */
    public void setDataEncryptionParams( DEREncodable derParams )
    {   contentEncryptionAlgorithm = new AlgorithmIdentifier( contentEncryptionAlgorithm.getObjectId(), derParams );
    }
    
/*********************************************************************************/
/*                    *************************            *                    */
/*******************    *     DIGEST SERVICES     *      ***********************/
/*                    *                         *        *                     */
/*********************************************************************************/
    
    /**
     * creates and returns CMS message with DigestedData type
     * @param data bytes to process
     * @param bBase64Encode parameter indicating whether the final message
     * have to be BASE64 encoded
     * @return digested object as byte array
     * @throws Exception
     */
    public byte[] getDigestedMessage( byte[] data, boolean bBase64Encode ) throws Exception
    {   byte[] bResult = null;
        if( data == null ) throw new NullPointerException( "data cannot be null" );
        try
        {   byte[] digest = cryptoDevice.digestData( data, m_OnlyDigestAlgorithm.getId() );
            // The plaintext is embedded in DigestedData in the octet-string form chosen by the
            // style.
            ContentInfo ci = new ContentInfo( m_DataContentType, OctetStringByStyle( data ) );
            DigestedData ddContent = new DigestedData( new AlgorithmIdentifier( m_OnlyDigestAlgorithm, null ), ci, OctetStringByStyle( digest ) );
            ContentInfo outerContentInfo = new ContentInfo( PKCSObjectIdentifiers.digestedData, ddContent );
            ByteArrayOutputStream baos = new ByteArrayOutputStream( outerContentInfo.getDERObject().toDERLength( OutputStreamTypeByStyle() ) );
            ASN1OutputStream derOut = OutputStreamByStyle( baos );
            try
            {   derOut.writeObject( outerContentInfo );
                bResult = baos.toByteArray();
            }
            finally
            {   baos.close();
                derOut.close();
            }
        }
        catch( java.lang.Exception ex )
        {   logger.logApp( 3, "Failed to generate DIGESTED message", ex );
            throw ex;
        }
        if( bBase64Encode ) bResult = Base64Coder.encode( bResult );
        return bResult;
    }
    
    /**
     * Sets the hash algorithm for DIGESTED service.
     * @param digestAlgorithmOID OID of the algorithm.
     */
    public void setOnlyDigestAlgorithm( String digestAlgorithmOID )
    {   if( digestAlgorithmOID == null ) throw new NullPointerException( "digest algorithm cannot be null" );
        m_OnlyDigestAlgorithm = new DERObjectIdentifier( digestAlgorithmOID );
    }
    
    /**
     * Returns the digest algorithm used in Digsted object services.
     * @return Digest algorithm OID.
     */
    public String getOnlyDigestAlgorithm()
    {   return m_OnlyDigestAlgorithm.getId();
    }

/*********************************************************************************/
/*                    *************************                             *    */
/*******************    *     MISCELLANEOUS       *     ***********************/
/*                    *                         *       *                      */
/*********************************************************************************/
    /**
     * Sets the client's certificate chain mode.
     * @param bCertChainMode If <code>true</code>, the client's certificate 
     *  credential device is supposed to contain the whole client's certificate chain,
     *  otherwise it is supposed to contain only peer certificate.
     */
    public void setCertChainMode( boolean bCertChainMode )
    {   this.bCertChainMode = bCertChainMode;
    }
    
    
    /**
     * Sets the pre-computed signature.
     * @param precomputedSignature The signature to set.
     */
    public void setPrecomputedSignature( byte[] precomputedSignature )
    {   m_precomputedSignature = precomputedSignature;
    }
    
    /**
     * Sets the PIN policy for the signature generation.
     * @param pinPolicyBytes The PIN policy parameter for the signData method of the PKCS11Device class.
     */
    public void setPinPolicyBytes( byte[] pinPolicyBytes ){
        m_pinPolicyBytes = pinPolicyBytes;
    }
    
    private byte[] m_precomputedSignature = null;
    private byte[] m_pinPolicyBytes = null;
    private static final DERObjectIdentifier m_DataContentType = PKCSObjectIdentifiers.data;
    
    /**
     * Creates an SignedData CMS message without signer information.
     * Only certificate chain is put inside.
     * @param bBase64Encode Parameter indicating whether the final message 
     * should be BASE64 encoded.
     * @return Binary CMS message (or its base64 encoded representation
     * if <code>bBase64Encode</code> is <code>true</code> ).
     * @throws Exception if an error occurs during the process.
     */
    public byte[] getCertChainMessage( boolean bBase64Encode ) throws Exception
    {
        byte[] bResult = null;
        try
        {   ///Creating contents of SignedData
            // This is a certificates-only SignedData. digestAlgorithms and signerInfos are empty
            // sets, and the content is absent. It always uses the full chain from the device,
            // regardless of chain mode.
            ASN1Sequence sdContent = new BERConstructedSequence();
            sdContent.addObject( new DERInteger( 1 ) );
            sdContent.addObject( new DERConstructedSet() ); //digestAlgorithms
            sdContent.addObject( new ContentInfo( m_DataContentType, null ) ); //content
            ASN1Set certChain = new DERConstructedSet(); //certificates
            X509Certificate[] certs = cryptoDevice.getCertChain();
            // An empty chain is rejected here, because a certificates-only message without
            // certificates carries nothing.
            if(certs.length==0) throw new Exception( "empty certificate chain supplied by device" );
            for (int i = 0; i < certs.length; i++)
                certChain.addObject( new DEREncodedObject( certs[i].getEncoded() ) );
            sdContent.addObject( new DERTaggedObject( false, 0, certChain ) );
            sdContent.addObject( new DERConstructedSet() ); //signerInfos
            ContentInfo outerContentInfo = new ContentInfo( PKCSObjectIdentifiers.signedData, sdContent );
            ///Creating ContentInfo, which is the top level element of CMS structure
            ByteArrayOutputStream baos = new ByteArrayOutputStream( outerContentInfo.getDERObject().toDERLength( OutputStreamTypeByStyle() ) );
            ASN1OutputStream derOut = OutputStreamByStyle( baos );
            try
            {   derOut.writeObject( outerContentInfo );
                bResult = baos.toByteArray();
            }
            finally
            {   derOut.close();
                baos.close();
            }
        }
        catch( Exception ex )
        {   logger.logApp( 3, "Failed to generate CERTIFICATE CHAIN message", ex );
            throw ex;
        }
        //Performing final outer BASE64 encoding
        if( bResult != null && bBase64Encode )
        {   bResult = Base64Coder.encode( bResult );
        }
        return bResult;
    }
    
/*********************************************************************************/
/*                    **********************                                 *   */
/*******************    *     PRIVATE           *      *************************/
/*                    *                       *        *                       */
/*********************************************************************************/

    private boolean bCertChainMode = true;
    private CryptoDevice cryptoDevice;    
    
    // Logging support.
    private static final LLogger logger = LLoggerFactory.getLogger( PKCS7Generator.class );
    //
    //STYLE PROPERTIES
    //                
    
    /**
     * Sets the generator's style. This property sets all predefined parameters
     * influencing data type and form of CMS messages to those needed in 
     * certain middleware environments. Basically every ASN.1 structure can be
     * either BER or DER encoded. For certain structures also if they will use
     * constructed or primitive form of the encoding is relevant. The generator's
     * style property is supposed to influence these values.
     * @param style Style parameter.
     */
    public void setStyle( int style )
    {   generatorStyle = style;
    }
    
    /**
     * Returns the actual generator style parameter.
     * @return The generator's style
     * @see #setStyle( int )
     */
    public int getStyle()
    {   return generatorStyle;
    }
    /**
     * The default style is 10, which gives a BER stream and constructed indefinite-length octet
     * strings. Styles 1 and 12 use a DER stream with primitive octet strings. Style 11 puts
     * primitive octet strings inside a BER stream.
     */
    private int generatorStyle = 10;
    
    /**
     * Creates (and encodes) an OctetString ASN.1 instance in a style specified
     * by the generator's STYLE property.
     * @param octets The octet buffer to be in the returned OCTET STRING.
     * @return New BER or DER encoded OCTET STRING where the data are stored using
     *  either constructed or primitive form, or <code>null</code> if
     *  <code>octets</code> is <code>null</code>.
     * @see #setStyle( int )
     * @see #getStyle()
     */
    private ASN1OctetString OctetStringByStyle( byte[] octets )
    {
        // A null input yields null, which the callers use to leave content absent.
        if( octets != null )
        switch( generatorStyle )
        {   case 1:
            case 11:
            case 12:
            return new DEROctetString( octets ); //primitive, always definite length
            default:
            return new BERConstructedOctetString( octets ); //BER encoded, constructed, indefinite length
        }
        return null;
    }

    /**
     * This method returns the description of such type of output
     * stream that is used for writing objects.
     * @return Type of the output stream used. Possible values:
     * <ul>
     *  <li>0 - DER output stream is used.</li>
     *  <li>1 - BER output stream is used.</li>
     * </ul>
     */
    private int OutputStreamTypeByStyle()
    {   switch( generatorStyle )
        {   case 1:
            case 12: return ASN1OutputStream.DER_STREAM;
            default: return ASN1OutputStream.BER_STREAM;
        }
    }
    
    /**
     * Creates the output stream for writing objects. Type of the desired output
     * stream is decided using rules determined by generator style parameter.
     * @param sourceStream Stream that allows writing plain data bytes.
     * @return The desired output stream according to actual set value of the
     *  generator's style parameter.
     * @throws IllegalArgumentException If the output stream type is unsupported.
     */
    private ASN1OutputStream OutputStreamByStyle( OutputStream sourceStream )
    {
        switch( OutputStreamTypeByStyle() )
        {   case ASN1OutputStream.DER_STREAM : return new DEROutputStream( sourceStream );
            case ASN1OutputStream.BER_STREAM : return new BEROutputStream( sourceStream );
            // OutputStreamTypeByStyle returns only the two handled values, so this branch is not
            // reached.
            default: throw new IllegalArgumentException( "unsupported output stream - " + OutputStreamTypeByStyle() );
        }
    }
    
    /**
     * Handle SignerCallback interface. Is notified each time when the signature
     * is created
     */
    public interface ISignCallback
    {
        /**
         * Called right after a signature is computed. Method can e.g. store
         * this signature value or save it to an optional precomputed signature
         * parameter of the PKCS7Generator.
         * 
         * @param generator The generator responsible for the signature generation.
         * @param signature The saved signature.
         * @throws Exception If the signature cannot be saved. The generator
         * will throw exception as well.
         */
        public void onSignatureCreated( PKCS7Generator generator, byte[] signature ) throws Exception;
   }
}
