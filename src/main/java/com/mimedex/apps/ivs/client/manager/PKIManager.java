/*
 * Manages a client's signing and decryption devices. It logs in to a signing device backed by a
 * PKCS#12 file, a PKCS#11 token or a CAPI certificate store, then produces PKCS#7 signatures in
 * one of three modes: attached, detached over a given digest, or collected as a batch for
 * signFinal. A successful loginSigning* call stores the device in signingCryptoDevice and its kind
 * in signingDeviceType, and later calls to loginSigning, loginCipher and locateCipherDevice branch
 * on that kind. PKCS#11 reader detection fills smartCardSlot, activeReaderName and bHasPinpad and
 * may keep a PKCS11DeviceMgr open; cleanupP11Manager closes that manager whenever detection did
 * not complete. Most public wrappers catch exceptions, store a localized message in lastError and
 * return null or false.
 */
package com.mimedex.apps.ivs.client.manager;

import com.baltimore.jpkiplus.x509.JCRYPTO_X509CertRequest;
import com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.baltimore.jpkiplus.x509.JCRYPTO_X509CertificateGenerator;
import com.baltimore.jpkiplus.x509.JCRYPTO_X509Extensions;
import com.baltimore.jpkiplus.x509.Name;
import com.baltimore.jpkiplus.x509.extensions.KeyUsage;
import com.baltimore.jpkiplus.x509.utils.Validity;
import com.mimedex.apps.ivs.client.devmgr.CAPIDeviceMgr;
import com.mimedex.apps.ivs.client.devmgr.PKCS11DeviceMgr;
import com.mimedex.apps.ivs.client.devmgr.PKCS12DeviceMgr;
import com.mimedex.apps.ivs.client.devmgr.SlotInfo;
import com.mimedex.apps.ivs.client.resource.PKIManagerResource;
import com.mimedex.apps.ivs.client.util.CryptoDeviceCache;
import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.DERInputStream;
import com.mimedex.asn1.DEROctetString;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.AlgorithmIdentifier;
import com.mimedex.asn1.x509.DigestInfo;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.common.util.LUtils;
import com.mimedex.common.util.PropertyConfigResource;
import com.mimedex.security.device.BaltPFXAnyJCEDevice;
import com.mimedex.security.device.CAPIDevice;
import com.mimedex.security.device.CryptoDevException;
import com.mimedex.security.device.CryptoDevice;
import com.mimedex.security.device.PKCS11AnyJCEDevice;
import com.mimedex.security.device.PKCS11Device;
import com.mimedex.security.device.VirtualDevice;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;
import com.mimedex.security.pkcs_7.PKCS7Generator;
import com.mimedex.security.pkcs_7.asn1.IssuerAndSerialNumber;
import com.mimedex.security.util.Base64Coder;
import com.mimedex.security.util.X509Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Instances hold mutable login and reader state across calls. The message resource is static, so
 * it is shared by every instance.
 */
public class PKIManager implements IPKIManager, PKIMgrConstants
{
    private final static LLogger logger = LLoggerFactory.getLogger(PKIManager.class);

    /**
     * A compile-time true, so DEBUG_MSG always prints to standard output.
     */
    protected static final boolean DEBUG_ON              = true;
    /**
     * When true, signDigest and signDataFlexibly log out right after each signature, so every
     * signature needs a fresh login. Being static, the flag affects all instances at once.
     */
    protected static boolean       FORCE_ONE_SIGNATURE   = false;

    /**
     * Set only by a successful loginSigning* call and reset to SDT_NONE by logoutSigning.
     * loginSigning, loginCipher and locateCipherDevice all dispatch on it.
     */
    protected int                signingDeviceType  = SDT_NONE;
    //this field is set in loginSigning* methods
    protected StructCertInfo     lastSigningDeviceInfo = null;
    /**
     * Null means there is no signing session (see needLocateSigningDevice). Every signing path
     * builds its PKCS7Generator on this device.
     */
    protected CryptoDevice       signingCryptoDevice = null;
    /**
     * Nothing here clears it after a successful call, so read it only after a method reports
     * failure with null or false.
     */
    protected PKIMgrError        lastError           = new PKIMgrError();

    /**
     * Because this is static, the latest constructor or setLocale call on any instance decides the
     * message language for every instance, including the static getCryptoDevErrorMessage.
     */
    protected static PKIManagerResource resource    = null;
    /**
     * Stored lowercased by setLocale and copied into each new PKCS#11 signing device at login.
     */
    protected String                    locale        = "cz";
    protected int                       dialogTimeout = 0;
    protected String                    dialogStyle   = "corp";

    /**
     * Holds decryption devices keyed by PKIMgrUtils.getUniqCertID of their certificate.
     * loginCipher* fills it and logoutCipher invalidates it.
     */
    protected CryptoDeviceCache cipherDevices = new CryptoDeviceCache();
    /**
     * Remembered by instantiateP11DevMgr. loginSigning, loginCipher, hasPinpad and
     * locateCipherDevice reuse it because they take no library path of their own.
     */
    protected String            dllName       = "";
    /**
     * Filled by doDetectReaderSettings. It holds a real slot number or a SlotInfo sentinel such as
     * NO_SLOT.
     */
    protected int               smartCardSlot = SlotInfo.NO_SLOT;
    /**
     * Remembered by getPKCS12Certificates and searched again, including subfolders, by
     * locateCipherDevice.
     */
    protected String            p12Root       = "";

    /**
     * The PKCS#11 manager is kept open between calls once it is created, while the PKCS#12 and
     * CAPI managers are recreated and closed around each listing.
     */
    protected PKCS11DeviceMgr p11Manager = null;
    protected PKCS12DeviceMgr p12Manager = null;
    protected CAPIDeviceMgr   capiManager = null;
    /**
     * Optional hook that signDigest and signDataFlexibly let add custom attributes to each
     * generator.
     */
    protected ISignCallback   signCallback = null;

    protected String activeReaderName;          //set by doDetectReaderSettings()
    protected boolean bHasPinpad;               //valid only if bReaderSettingsDetected == true
    /**
     * Every reader query checks this flag first and calls doDetectReaderSettings while it is
     * false. resetReaderDetectStatus clears it after failures, so the next query detects again.
     */
    protected boolean bReaderSettingsDetected = false; // if value is false then the r/w settings should be tested
    /**
     * One of PKCS7, BATCHTRANS or PDF; setSignatureMode accepts only these, and signData
     * dispatches on the value.
     */
    protected String    signatureMode    = "PKCS7";
    /**
     * Raw data collected in BATCHTRANS mode. An item's position is both the number in its BATCH_n
     * token and its index in the array signFinal returns.
     */
    protected List<byte[]> batchSignDataList = new ArrayList<byte[]>();

    /**
     * Default contstructor.
     */
    public PKIManager()
    {
        // Uses the country code of the default locale, not its language. The locale field keeps
        // its initial value until setLocale is called.
        resource = PKIManagerResource.getInstance(Locale.getDefault().getCountry());
    }

    /**
     * Constructor with locale.
     *
     * @param locale specifies the locale for localizing all error messages.
     */
    public PKIManager(String locale)
    {
        // The resource set here is immediately replaced by setLocale, which looks it up again with
        // the lowercased locale, so the lowercased lookup is the one that counts.
        resource = PKIManagerResource.getInstance(locale);
        setLocale(locale);
    }

    /**
     * Signs a login challenge with the current signing device.
     * If running in CP+ CSP mode, the given policyBase64 (if any) is applied during the signature.
     *
     * @param challengeBase64
     * @param policyBase64
     * @return Base64 encoded PKCS#7 or null on error
     */
    public String signLoginChallenge(String challengeBase64, String policyBase64)
    {
        // The challenge goes through signData, so the current signature mode applies: in PKCS7
        // mode the policy bytes reach signDataFlexibly, while in BATCHTRANS mode only a BATCH_n
        // token comes back. Base64 text is converted with ISO-8859-1, which maps each character to
        // exactly one byte.
        try
        {
            // Sign the challenge - just like any other signature, with the optional policy
            byte[] signedChallenge = signData(
                    com.mimedex.security.util.Base64Coder.decode(challengeBase64.getBytes("ISO-8859-1")),
                    policyBase64 != null
                        ? com.mimedex.security.util.Base64Coder.decode(policyBase64.getBytes("ISO-8859-1"))
                        : null);
    
            // If we get here, we are logged in.
            DEBUG_MSG("Login challenge signed.");
    
            // Whatever signData produced is returned as Base64 text, again using the
            // one-byte-per-character ISO-8859-1 mapping.
            return new String(Base64Coder.encode(signedChallenge), "ISO-8859-1"); //PKCS7
    
        } catch (CryptoDevException cdex)
        {
            cdex.printStackTrace();
            // getCryptoDevErrorMessage turns a PKCS#11 error code into a localized message; for
            // other devices it uses the exception text. The error code is kept next to the
            // message.
            lastError.setError(getCryptoDevErrorMessage(signingCryptoDevice, cdex, null), cdex.getErrorCode());
            
            // Logoff, except for the cancelled event.
            handleCancelledEvent(cdex);
            
            return null;
    
        } catch (Exception e)
        {
            // Any other failure, including a null challenge, is reported with the generic login
            // message and no error code.
            e.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login"));
            return null;
        }
    
    }
    
    /**
     * Works like signLoginChallenge but never passes a policy. The result follows signatureMode,
     * so in BATCHTRANS mode the caller gets back a Base64 encoded BATCH_n token instead of a
     * PKCS#7 message.
     */
    public String signDataBase64(String dataBase64)
    {
        try
        {
            // The exception thrown here is caught by the generic branch below, so null input ends
            // with a null result and the generic login message.
            if (dataBase64 == null) { throw new NullPointerException("data cannot be null"); }

            // Sign the data - no CP+ policy applied
            byte[] signedChallenge = signData(
                    com.mimedex.security.util.Base64Coder.decode(dataBase64.getBytes("ISO-8859-1")), null);
    
            // If we get here, we are logged in.
 
            DEBUG_MSG("Data signed.");
    
            return new String(Base64Coder.encode(signedChallenge), "ISO-8859-1"); //PKCS7
    
        } catch (CryptoDevException cdex)
        {
            cdex.printStackTrace();
            lastError.setError(getCryptoDevErrorMessage(signingCryptoDevice, cdex, null), cdex.getErrorCode());

            // Logoff, except for the cancelled event.
            handleCancelledEvent(cdex);
            
            return null;
    
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login"));
            return null;
        }
    
    }

    /**
     * Any device error other than a user cancellation ends the signing session, so the next
     * signature needs a new login. A cancelled prompt keeps the session open so the user can try
     * again.
     */
    private void handleCancelledEvent(CryptoDevException cdex)
    {
        // error code 0x50 = cancelled by the user
        if (cdex.getErrorCode() != ckException.CKR_FUNCTION_CANCELED)
        {
            this.logoutSigning(); // If already logged off, subsequent requests are ignored
        } else
        {
            logger.logApp(1, "Error code 0x50 - cancelled, not logging off.", null);
        }
    }

    /**
     *
     * @param dataBase64 - the last transaction to be signed or null
     * @return String array containing the signatures of all cached data, or null on error
     */
    public String[] signFinal(String dataBase64)
    {
        try
        { 
            // The array is allocated only after the optional last item has been added, so its
            // length equals the final number of cached items.
            String [] retArray = null;
            if (this.batchSignDataList == null) { throw new NullPointerException("batchSignDataList cannot be null"); }

            logger.logApp(2, "signFinal started.", null);

            // A null or empty last item is simply skipped, and only the previously cached items
            // are signed.
            if (dataBase64 == null  || dataBase64.length() <= 0)
            {
                // nothing to do
            } else
            {
                logger.logApp(2, "Data is not null - adding the last data to the cached list.", null);

                // The decoded last item is appended, so it becomes the highest index in the
                // result.
                this.batchSignDataList.add(com.mimedex.security.util.Base64Coder.decode(dataBase64.getBytes("ISO-8859-1")));
            }

            // With nothing cached and no last item, this exception goes to the generic branch, and
            // the finally block still clears the cache.
            if (this.batchSignDataList.size() == 0)
                throw new IllegalStateException("batchSignDataList is empty, nothing to sign.");
            else
                retArray = new String[this.batchSignDataList.size()];

            // The input buffer is a 4-byte count followed by a 4-byte length and the bytes of each
            // item. Two items of 3 and 5 bytes give 4 + (4 + 3) + (4 + 5) = 20 bytes.
            logger.logApp(2, "Processing the batch data signature", null);

            // Generate the input buffer
            byte []bufferToSign = this.generateBatchInputBuffer(this.batchSignDataList);

            // The logic differs based on the type of the crypto device we use. For
            // PKCS11 in WYSIWYS mode, a single batch signature call is made. For PKCS12
            // or PKCS11 without WYSIWYS, N separate signatures are executed.

            if (isWYSIWYSSetup())
            {
                // One device call signs the whole buffer. Batch operation is switched on here and
                // switched off again only by the next signDataFlexibly call.
                logger.logApp(2, "signFinal (batch mode) with PKCS11Device in WYSIWYS mode - applying the custom CP+ batch signature.", null);

                // Sign the whole batch buffer at once:
                // [no. transactions] [size 1.transaction] [trans. 1] [size 2.transaction]..
                ((PKCS11Device)this.signingCryptoDevice).setBatchOper(true);
                // The device returns the same length-prefixed layout, holding one raw signature
                // per item, which parseBatchOutputBuffer splits.
                byte []signedBytes =
                    this.signingCryptoDevice.signData(bufferToSign, PKCS11Device.SHAWITHRSA_OID);

                // Split the result into the single signatures
                List<byte[]> list  = this.parseBatchOutputBuffer(signedBytes);

                //
                // Now call the PKCS7 generator with the precomputed signatures for each
                // input data chunk.
                for (int i=0; i<list.size(); ++i)
                {
                    // Signature i is paired with cached item i, so the device output must list the
                    // signatures in input order.
                    byte []singleSignature = list.get(i);

                    // A fresh generator is built for each item. Its signed attributes are reset,
                    // and it is given the signature from the batch result instead of producing one
                    // itself.
                    PKCS7Generator generator = new PKCS7Generator(this.signingCryptoDevice);
                    generator.setSignatureAlgorithm(PKIMGR_SIGNATURE_ALG);
                    generator.setStyle(1);
                    generator.setCertChainMode(false);
                    generator.resetSignedAttributes();
                    generator.setPrecomputedSignature(singleSignature);

                    // The message is attached, so it carries the item's own data next to its
                    // signature.
                    byte[] sli = generator.getSignedMessage(this.batchSignDataList.get(i), false);
                    retArray[i] = new String(com.mimedex.security.util.Base64Coder.encode(sli), "ISO-8859-1");
                }
            }
            else //PKCS12 or PKCS11 & !WYSIWYS
            {
                // Apply the standard signature to each piece of data
                for (int i=0; i<this.batchSignDataList.size(); ++i)
                {
                    logger.logApp(2, "signFinal (batch mode) with PKCS12 device "
                            + "(or PKCS11 non-WYSIWYS) - applying the standard signature.", null);

                    // Each item gets its own attached PKCS#7 message with no policy. If item k
                    // fails, the results for earlier items are discarded and null is returned.
                    byte[] sli = this.signDataFlexibly(this.batchSignDataList.get(i), false, null);
                    retArray[i] = new String(com.mimedex.security.util.Base64Coder.encode(sli), "ISO-8859-1");
                }
            }

            // If we get here, we are logged in.

            return retArray;

        } catch (CryptoDevException cdex)
        {
            cdex.printStackTrace();
            lastError.setError(getCryptoDevErrorMessage(signingCryptoDevice, cdex, null), cdex.getErrorCode());

            // Logoff, except for the cancelled event.
            handleCancelledEvent(cdex);

            return null;
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login"));
            return null;
        } finally
        {
            // The cache is emptied on success and on failure alike, so a failed batch must be
            // collected again from the start.
            this.clearSignTransCache();
            
        }
    }

    /** Removes all data cached for the batch signature. */
    public void clearSignTransCache()
    {
        logger.logApp(1, "Signature cache cleared", null);
        // The null check lets this run safely on a list that was never created.
        if (this.batchSignDataList != null)
            this.batchSignDataList.clear();
    }

    // Two utility methods for the WYSIWYS batch buffer format (big-endian ints)
    private static byte[] intToByteArray(int value)
    {
        // Encodes big-endian: 258 becomes {0x00, 0x00, 0x01, 0x02}, and -1 becomes four 0xFF
        // bytes.
        return new byte[]
        {
            (byte) (value >>> 24),
            (byte) (value >>> 16),
            (byte) (value >>> 8),
            (byte) value };
    }

    private static int byteArrayToInt(byte[] b)
    {
        // The first byte is not masked, so its sign carries into the result. {0x00, 0x00, 0x01,
        // 0x02} decodes to 258, while a first byte of 0x80 or above gives a negative number, which
        // parseBatchOutputBuffer rejects.
        return (b[0] << 24) + ((b[1] & 0xFF) << 16) + ((b[2] & 0xFF) << 8) + (b[3] & 0xFF);
    }
    
    /**
     * Generates a buffer to be signed in the WYSIWYS batch mode. The buffer will be generated like this:
     *
     *  [no. transactions] [size 1.transaction] [trans. 1] [size 2.transaction]..
     * @param pBatchSignDataList - the signed data list
     * @return the generated buffer
     */
    protected byte[] generateBatchInputBuffer(List<byte[]> pBatchSignDataList) throws IOException
    {
        // The count is written first, so the item count must be known before any data is written.
        // A null item would throw a NullPointerException at its length.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(intToByteArray(pBatchSignDataList.size()));
    
        for (int i = 0; i < pBatchSignDataList.size(); i++)
        {
            byte[] toSignData = pBatchSignDataList.get(i);
            baos.write(intToByteArray(toSignData.length));
            baos.write(toSignData);
        }
        // Closing a ByteArrayOutputStream has no effect, and toByteArray still returns everything
        // that was written.
        baos.close();
        return baos.toByteArray();
    }

    // Parses [no. signatures] [size 1.signature] [sign. 1] [size 2.signature]..
    protected List<byte[]> parseBatchOutputBuffer(byte[] pSignOutputBuffer) throws IOException
    {
        // Expects the same layout generateBatchInputBuffer writes: a 4-byte count, then a 4-byte
        // length and the signature bytes for each entry.
        ByteArrayInputStream bais = new ByteArrayInputStream(pSignOutputBuffer);
        List<byte[]> retList = new ArrayList<byte[]>();
        byte[] localBuff = new byte[4];
        int i, noTrans;
        
        // Fewer than 4 bytes, including empty input, where read returns -1, is rejected as
        // malformed.
        i = bais.read(localBuff, 0, localBuff.length);

        if (i != 4) throw new IllegalArgumentException("Unexpected data on input - read bytes' length != 4");

        // Now get the no of trans
        noTrans = byteArrayToInt(localBuff);

        // A negative count is rejected; a count of zero yields an empty list.
        if (noTrans < 0) throw new IllegalArgumentException("Unexpected data on input - noTrans < 0");

        // get the transactions..
        for (i = 0; i < noTrans; i++)
        {
            byte[] localBuff1 = new byte[4];
            // Each entry starts with its own 4-byte big-endian length, checked the same way as the
            // count.
            int j = bais.read(localBuff1, 0, localBuff1.length);
            if (j != 4) throw new IllegalArgumentException("Unexpected data on input - read bytes' length != 4");

            int nSingleSignatureLen = byteArrayToInt(localBuff1);

            if (nSingleSignatureLen < 0) throw new IllegalArgumentException("Unexpected data on input - nSingleSignatureLen < 0");

            byte[] signBuff = new byte[nSingleSignatureLen];
            // ByteArrayInputStream returns every available byte up to the requested length, so a
            // shorter result means the buffer is truncated. A length of zero reads 0 bytes and
            // gives an empty signature.
            j = bais.read(signBuff, 0, signBuff.length);

            if (j != nSingleSignatureLen)
                throw new IllegalArgumentException(String.format(
                        "Unexpected data on input - read bytes' length != %d",
                        nSingleSignatureLen));

            // Bytes that follow the last declared signature are ignored.
            retList.add(signBuff); //a single sign. added to output
        }
        bais.close();
        
        return retList;
    }

    /**
     * Signs given data using private key associated with the current signature context,
     * according to the signature mode set by setSignatureMode().
     *
     * @throws CryptoDevException
     */
    public byte[] signData(byte[] data, byte[] policyBytes) throws CryptoDevException, Exception
    {
        // PKCS7 mode returns an attached message with the current signing device's signature; the
        // policy bytes are used only in this mode.
        if (this.signatureMode.equals("PKCS7"))
        {
            // Apply the standard signature
            return signDataFlexibly(data, false, policyBytes);
        }
        else if (this.signatureMode.equals("BATCHTRANS")) 
        {
            // The exception is thrown to the caller, which in the wrappers becomes the generic
            // error.
            if (this.batchSignDataList == null) { throw new NullPointerException("batchSignDataList cannot be null"); }

            // Cache each piece of data, the signature is created later in signFinal()
            logger.logApp(2, "signData in the batch mode - storing data to a cached list.", null);

            // The array is stored as a reference, so the caller must not change it before
            // signFinal. The returned token counts from zero: the first item gives BATCH_0, the
            // second BATCH_1, encoded with the platform default charset.
            this.batchSignDataList.add(data);
            // Only a small transaction ID is returned
            return  ("BATCH_" + String.valueOf(this.batchSignDataList.size() - 1)).getBytes();
        }
        else if (this.signatureMode.equals("PDF"))
        {
            // apply signature to the digest
            return signDigest(data);
        }
        else
            throw new Exception("Unsupported signature format - " + signatureMode);
    }

    /**
     * Expects a DER-encoded DigestInfo (digest algorithm plus digest value) and returns a detached
     * PKCS#7 signature over it, so the document itself never passes through this code.
     */
    private byte[] signDigest(byte[] digestInfo) throws Exception
    {
        DEBUG_MSG("Signing data in PDF mode");

        // Only the first DER object is read; any bytes after it are ignored.
        DERInputStream dis = new DERInputStream(new ByteArrayInputStream(digestInfo));
        ASN1Sequence digestInfoSeq = ASN1Sequence.getInstance(dis.readObject());
        dis.close();

        // A first object that is not a sequence is reported as a parse failure instead of failing
        // later.
        if (digestInfoSeq == null) { throw new NullPointerException("Could not parse input digest info"); }

        DigestInfo digestInfoObj = DigestInfo.getInstance(digestInfoSeq);

        AlgorithmIdentifier algId = digestInfoObj.getAlgorithmId();

        // The DigestInfo must name exactly PKIMGR_DIGEST_ALG as a dotted OID string; any other
        // hash is rejected before the device is touched.
        if (!algId.getObjectId().getId().equals(PKIMGR_DIGEST_ALG))
                throw new IllegalArgumentException("Bad input digest algorithm. Required:" + PKIMGR_DIGEST_ALG + ", found:"
                        + algId.getObjectId());

        // For a PKCS#11 device in confirm-PIN mode the WYSIWYS mechanism is switched off for this
        // one signature, as the log text says, and the finally block below switches it back on.
        if (this.isWYSIWYSSetup())
        {
            logger.logApp(1, "WYSIWYS in PDF mode - using CKM_RSA_PKCS mechanism.", null);

            PKCS11Device p11Device = (PKCS11Device)this.signingCryptoDevice;
            p11Device.setWysiwysMode(false);
        }

        PKCS7Generator generator = new PKCS7Generator(this.signingCryptoDevice);
        generator.setSignatureAlgorithm(PKIMGR_SIGNATURE_ALG);
        generator.setStyle(1);
        generator.setCertChainMode(false);
        // The content type and the caller's digest become signed attributes, so the signature
        // covers the supplied hash without needing the data.
        generator.addSignedAttribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, PKCSObjectIdentifiers.data);
        generator.addSignedAttribute(PKCSObjectIdentifiers.messageDigest, new DEROctetString(digestInfoObj.getDigest()));
        // The callback runs after the two fixed attributes are added, so it can add more
        // attributes for this signature.
        if (this.signCallback != null)
        {
            this.signCallback.setCustomAttributes(generator);
        }
        byte[] detachedSignedMessage = null;
        try
        {
            // Sign bytes!
            detachedSignedMessage = generator.getDetachedSignedMessage(false);

            // After a forced logout signingCryptoDevice is null, so isWYSIWYSSetup in the finally
            // block is false and no mode is restored on the closed device.
            if (FORCE_ONE_SIGNATURE) { logoutSigning(); }
        } finally
        {
            // Runs on failure as well, so an exception during signing never leaves the token with
            // WYSIWYS switched off.
            if (this.isWYSIWYSSetup())
            {
                logger.logApp(1, "WYSIWYS in PDF mode - returning WYSIWYS mechanism.", null);
                PKCS11Device p11Device = (PKCS11Device)this.signingCryptoDevice;
                p11Device.setWysiwysMode(true);
            }
        }

        return detachedSignedMessage;
    }

    /**
     *
     * @param data   - the data to be signed
     * @param forceDetached - whether the resulting PKCS#7 should not contain the signed data
     * @param policyBytes - CP+ specific - if specified, uses the policy rather than the
     * default, WYSIWYS, PIN policy. See signLoginChallenge for an example on how these can be encoded
     * @return the PKCS#7 signed message
     * @throws CryptoDevException
     * @throws Exception
     */
    private byte[] signDataFlexibly(byte[] data, boolean forceDetached, byte[] policyBytes) throws Exception
    {
        // Without a signing session this fails with the localized login-first text;
        // getStringFromResource returns null if that key is missing, giving an exception with no
        // message.
        if (needLocateSigningDevice()) { throw new Exception(getStringFromResource("applet.error.loginFirst")); }

        PKCS7Generator generator = new PKCS7Generator(this.signingCryptoDevice);
        generator.setSignatureAlgorithm(PKIMGR_SIGNATURE_ALG);
        // note: do not change the style here !
        generator.setStyle(1);
        generator.setCertChainMode(false);
        // Clears the batch flag that signFinal sets, so a normal signature after a WYSIWYS batch
        // is not treated as a batch.
        if (this.signingCryptoDevice instanceof PKCS11Device)
            ((PKCS11Device)this.signingCryptoDevice).setBatchOper(false);

        // The callback may add signed attributes to the generator before the WYSIWYS handling
        // below.
        if (this.signCallback != null)
        {
            this.signCallback.setCustomAttributes(generator);
        }

        // In WYSIWYS mode the signed attributes must be removed explicitly
        if (this.isWYSIWYSEnabled())
        {
            // isWYSIWYSEnabled reads the properties resource again on every call, while the
            // device's own mode was fixed at login.
            logger.logApp(1, "WYSIWYS enabled in - signDataFlexibly - explicitly removing signed attributes..", null);
            generator.resetSignedAttributes();
            // A policy is applied only to a PKCS#11 device in confirm-PIN mode; in every other
            // case the policy bytes are ignored.
            if ( policyBytes != null && this.isWYSIWYSSetup())
            {
                logger.logApp(1, "WYSIWYS with the PIN policy - applying the policy param, using CKM_RSA_PKCS mechanism.", null);
    
                generator.setPinPolicyBytes(policyBytes);
                PKCS11Device p11Device = (PKCS11Device)this.signingCryptoDevice;
                p11Device.setWysiwysMode(false);
            }
        }

        byte[] sli = null;
        try
        {
            // A detached message leaves the data out, so the receiver must supply the same bytes
            // to verify it.
            if (forceDetached)
            {
                sli = generator.getDetachedSignedMessage(data, false);
            } else
            {
                sli = generator.getSignedMessage(data, false);
            }

            // After a forced logout signingCryptoDevice is null, so the finally block below finds
            // no PKCS#11 device and skips the restore.
            if (FORCE_ONE_SIGNATURE) { logoutSigning(); }
        } finally
        {
            // Switches WYSIWYS back on after any signature on a confirm-PIN device, whether or not
            // a policy switched it off, and also when signing throws.
            if (this.isWYSIWYSSetup())
            {
                logger.logApp(1, "WYSIWYS with the PIN policy - returning WYSIWYS mechanism.", null);
                PKCS11Device p11Device = (PKCS11Device)this.signingCryptoDevice;
                p11Device.setWysiwysMode(true);
            }
        }

        return sli;
    }

    /**
     * Creates a detached signature of the given Base64 encoded data using private key
     * associated with the current signature context.
     *
     * @return Base64 encoded PKCS#7 or null on error
     */
    public String signDetachedBase64(String data)
    {
        // Always produces a detached PKCS#7 whatever signatureMode is set to. Null input ends in
        // the generic error branch.
        try
        {
            // Sign the data
            byte[] sign = signDataFlexibly(
                    com.mimedex.security.util.Base64Coder.decode(data.getBytes("ISO-8859-1")), true, null);

            // If we get here, we are logged in.

            DEBUG_MSG("Data signed.");

            return new String(Base64Coder.encode(sign), "ISO-8859-1");

        } catch (CryptoDevException cdex)
        {
            cdex.printStackTrace();
            lastError.setError(getCryptoDevErrorMessage(signingCryptoDevice, cdex, null), cdex.getErrorCode());

            // Logoff, except for the cancelled event.
            handleCancelledEvent(cdex);
            
            return null;

        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login"));
            return null;
        }

    }

    /**
     * Unlike signDetachedBase64, this lets every exception reach the caller and leaves lastError
     * unchanged.
     */
    public byte[] signDetached(byte[] data) throws Exception
    {
        byte[] res = null;
        res = signDataFlexibly(data, true, null);
        return res;
    }

    /** Sets the signature mode used later by signData(): PKCS7, PDF or BATCHTRANS */
    public boolean setSignatureMode(String signatureMode)
    {
        // A null argument throws a NullPointerException at the first equals call. A rejected value
        // keeps the previous mode, and changing the mode does not clear the batch cache.
        logger.logApp(2, "setSignatureMode entered - " + signatureMode, null);

        if (!signatureMode.equals("PKCS7") &&
            !signatureMode.equals("PDF") &&
            !signatureMode.equals("BATCHTRANS"))
        {
            setErrorMesssage(getStringFromResource("applet.wrong.signmode"));
            return false;
        }

        this.signatureMode  = signatureMode;
        return true;
    }

    /**
     * Creates a PKCS#7 digested message of the given data.
     *
     * @param data data to digest.
     * @return PKCS#7 digested data.
     * @throws Exception null data parameter or error during digest calculation.
     */
    public byte[] digestData(byte[] data) throws Exception
    {
        // A VirtualDevice with no key is enough because only a digest is computed, so this works
        // without any signing session.
        PKCS7Generator generator = new PKCS7Generator(new VirtualDevice());
        generator.setOnlyDigestAlgorithm(PKIMGR_DIGEST_ALG);
        generator.setStyle(1);
        return generator.getDigestedMessage(data, false);
    }

    /**
     * Creates a PKCS#7 digested message of the given Base64 encoded data.
     *
     * @return Base64 encoded PKCS#7 or null on error
     */
    public String digestDataBase64(String dataBase64)
    {
        try
        {
            // Any failure, including null input, returns null and sets lastError.
            byte[] digest = digestData(com.mimedex.security.util.Base64Coder.decode(dataBase64.getBytes("ISO-8859-1")));

            DEBUG_MSG("Data digested.");

            return new String(Base64Coder.encode(digest), "ISO-8859-1");

        } catch (CryptoDevException cdex)
        {
            cdex.printStackTrace();
            lastError.setError(getCryptoDevErrorMessage(signingCryptoDevice, cdex, null), cdex.getErrorCode());

            return null;

        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login"));
            return null;
        }
    }

    /**
     * @see IPKIManager#setSignCallback(ISignCallback)
     */
    public void setSignCallback(ISignCallback callback)
    {
        // Passing null switches the hook off.
        this.signCallback = callback;
    }

    public StructCertInfoList getPKCS12Certificates(String folderPath, boolean prefiltered)
    {
        try
        {
            // Only the top folder is listed here, while locateCipherDevice later searches the
            // remembered root with its subfolders.
            StructCertInfoList result = listPKCS12Certificates(folderPath, prefiltered, false);
            if (result == null) { throw new Exception(resource.getParamString("applet.list.cert.pkcs12", folderPath)); }
            // After sorting, the folder is remembered, or the parent folder when a file path was
            // given (see getPath). If getPath fails, p12Root becomes null and lastError is set,
            // but the list is still returned.
            result.sort();

            //remember folder path for later use in locateCipherDevice()
            this.p12Root = getPath(folderPath);

            return result;
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return null;
        }
    }

    protected StructCertInfoList listPKCS12Certificates(String folder, boolean prefiltered,
            boolean includeSubdirs) throws Exception
    {
        DEBUG_MSG("listPKCS12Certificates -> Creating a new instance of PKCS12DeviceMgr");
        // A fresh manager is created for every listing and is closed again in the finally block,
        // even when listing fails.
        this.instantiateP12DevMgr();
        this.p12Manager.open(folder, includeSubdirs);

        try
        {
            return p12Manager.listCertificates(prefiltered);
        } finally
        {
            this.p12Manager.close();
        }
    }

    public StructCertInfoList getPKCS11Certificates(String dllPath, String slotCapt, boolean prefiltered)
    {
        try
        {
            if ((dllPath == null)) { throw new Exception(resource.getParamString("applet.error.dllnotfound", dllPath)); }

            // Detection may finish without throwing and still leave smartCardSlot at NO_SLOT,
            // which the next check turns into the no-card error.
            if (false == this.bReaderSettingsDetected) this.doDetectReaderSettings(dllPath); 
            
            if (this.smartCardSlot == SlotInfo.NO_SLOT)
                throw new Exception(resource.getString("applet.error.nocard"));
            else
                DEBUG_MSG("Will open slot " + this.smartCardSlot);

            // The detected slot is used instead of the slotCapt argument.
            StructCertInfoList result = listPKCS11Certificates(dllPath, this.smartCardSlot, prefiltered);
            if (result == null) { throw new Exception(resource.getParamString("applet.list.cert.pkcs11",
                    new Integer(this.smartCardSlot))); }
            result.sort();

            return result;
        } catch (Exception e)
        {
            logger.logApp(3, "getPKCS11Certificates failed", e);
            // Resetting first clears bReaderSettingsDetected, which makes cleanupP11Manager close
            // and drop the cached manager, so the next call starts detection from scratch.
            resetReaderDetectStatus();
            cleanupP11Manager();
            // Low-level PKCS#11 exceptions are replaced by one general localized message; other
            // failures keep their own text.
            if (e instanceof ckException || e instanceof p11Exception)
            {
                lastError.setError(resource.getString("applet.error.login.pkcs11.general"));
            } else
            {
                lastError.setError(e.getMessage());
            }
            return null;
        }
    }

    protected StructCertInfoList listPKCS11Certificates(String dllPath, int slotCapt, boolean prefiltered)
            throws Exception
    {
        // A cached manager is reused as it is, even when slotCapt differs from the slot it was
        // opened on.
        if (this.p11Manager == null)
        {
            DEBUG_MSG("listPKCS11Certificates -> Creating a new instance of PKCS11DeviceMgr using "
                    + dllPath + "|" + slotCapt);
            this.instantiateP11DevMgr(dllPath);
            this.p11Manager.open(slotCapt, null);
        } else
        {
            DEBUG_MSG("listPKCS11Certificates -> Using a cached instance of PKCS11DeviceMgr.");
        }

        // The PKCS#11 manager is left open so that later listings and reader queries can reuse it.
        return p11Manager.listCertificates(prefiltered);
    }

    public StructCertInfoList getCAPIRegisteredCertificates(boolean checkUserPermission, boolean prefiltered)
    {
        try
        {
            // A fresh CAPI manager is opened for each call and closed after listing, whether or
            // not listing succeeds.
            StructCertInfoList result = listCAPIRegisteredCertificates(checkUserPermission, prefiltered);
            if (result == null) { throw new Exception(this.resource.getString("applet.list.cert.capi")); }
            result.sort();
            return result;
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return null;
        }
    }

    protected StructCertInfoList listCAPIRegisteredCertificates(boolean checkUserPermission, boolean prefiltered)
            throws Exception
    {
        DEBUG_MSG("listCAPIRegisteredCertificates -> Creating a new instance of CAPIDeviceMgr");
        this.instantiateCapiDevMgr(checkUserPermission);
        capiManager.open();
        try
        {
            return capiManager.listCertificates(prefiltered);
        } finally
        {
            capiManager.close();
        }
    }

    /**
     * Logs in again to the same kind of device as the last successful loginSigning* call. After a
     * logout the kind is SDT_NONE, so this call fails until a specific loginSigning* method has
     * been used.
     */
    public boolean loginSigning(String certIdentifier, String password)
    {
        try
        {
            DEBUG_MSG("Login to signing - " + certIdentifier);

            switch (this.signingDeviceType)
            {
            //throw Exception
            case SDT_NONE:
                throw new Exception("You did not log in signing device. Call LoginSigning+ first.");
            //PKCS#12
            case SDT_PKCS12:
                return loginSigningPKCS12(certIdentifier, password);

            //PKCS#11
            case SDT_PKCS11:
                // Reuses the library path and slot remembered from earlier detection or listing;
                // the slot is turned into a string here and parsed back by loginSigningPKCS11.
                return loginSigningPKCS11(certIdentifier, this.dllName, String.valueOf(this.smartCardSlot),
                        password);

            //CAPI
            case SDT_CAPI:
                return loginSigningCAPI(certIdentifier, password);

            //throw Exception - unknown signing device type
            default:
                throw new Exception("unknown signing device type - " + this.signingDeviceType);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return false;
        }
    }

    /**
     * Any existing session is closed before the new login is tried, so a failed login leaves no
     * signing session.
     */
    public boolean loginSigningPKCS12(String certIdentifier, String password)
    {
        /** 1. Logout signing if is logged */
        if (this.isLoggedInSigning())
        {
            logoutSigning();
        }

        try
        {
            BaltPFXAnyJCEDevice device = new BaltPFXAnyJCEDevice();
            device.setVaultInfo(certIdentifier, password);
            this.signingCryptoDevice = device;

            // lastSigningDeviceInfo is later used by locateCipherCert to pair a decryption
            // certificate with this signing certificate.
            this.lastSigningDeviceInfo = new StructCertInfo(this.signingCryptoDevice.getCert(), certIdentifier);

            System.out.println("- Logged in to signing device.");
            // The device kind is recorded last, only after the certificate was read successfully.
            this.signingDeviceType = SDT_PKCS12;
            return true;
        } catch (CryptoDevException cdex)
        {
            cdex.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login.signing.pkcs12"), cdex.getErrorCode());
            return false;
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login.signing.pkcs12"));
            return false;
        }
    }

    public boolean loginSigningPKCS11(String certIdentifier, String dllPath, String slotCapt, String pin)
    {
        /** 1. Logout signing if is logged */
        if (this.isLoggedInSigning())
        {
            logoutSigning();
        }

        try
        {
            // The message key receives a null path as its parameter.
            if ((dllPath == null))
            { throw new Exception(this.resource.getParamString("applet.error.dllnotfound", dllPath)); }

            //certIdentifier is the certificate label
            PKCS11AnyJCEDevice device = new PKCS11AnyJCEDevice();
            // The locale, dialog timeout and dialog style fields are copied into the device here;
            // the setters further down update an existing device the same way.
            device.setCryptoPlusSupport(true);
            device.setSecurityProvider("JCRYPTO");
            device.setLocale(this.locale);
            device.setDlgTimeout(this.dialogTimeout);
            device.setDlgStyle(this.dialogStyle);

            // A non-numeric slot string throws NumberFormatException and ends in the generic error
            // branch.
            device.setVaultInfoByLabel(dllPath, pin, Integer.parseInt(slotCapt), certIdentifier);
            // When WYSIWYS is enabled, the device is set to confirm the PIN. That flag is what
            // isWYSIWYSSetup tests for the rest of the session.
            if (this.isWYSIWYSEnabled())
            {
                //Set by default: the default mode is the CP+ + WYSIWYS mode
                device.setConfirmPIN(true);
                device.setWysiwysMode(true);
            }
            else {
                device.setConfirmPIN(false);
                device.setWysiwysMode(false);
            }

            // Batch operation starts switched off; only signFinal switches it on.
            device.setBatchOper(false);
            this.signingCryptoDevice = device;

            this.lastSigningDeviceInfo = new StructCertInfo(this.signingCryptoDevice.getCert(), certIdentifier);

            System.out.println("- Logged in to signing device.");
            this.signingDeviceType = SDT_PKCS11;
            return true;
        } catch (CryptoDevException cdex)
        {
            logger.logApp(3, "loginSigningPKCS11(label,dll,slot,pin) failed", cdex);
            // A failed login resets reader detection so the next query probes the readers again.
            resetReaderDetectStatus();
            // The signing session has already been closed, so a new device instance is passed only
            // to give getCryptoDevErrorMessage a non-null device to inspect. The signing-specific
            // key is the fallback when the error code has no message of its own.
            lastError.setError(this.getCryptoDevErrorMessage(new PKCS11AnyJCEDevice(), cdex,
                    "applet.error.login.signing.pkcs11"), cdex.getErrorCode());
            return false;
        } catch (Exception e)
        {
            logger.logApp(3, "loginSigningPKCS11(label,dll,slot,pin) failed", e);
            resetReaderDetectStatus();
            lastError.setError(this.resource.getString("applet.error.login.signing.pkcs11"));
            return false;
        }
    }


    /**
     * Reads the wysiwys.mode flag from a classpath properties file. If the file is missing, cannot
     * be read or lacks the key, the result is true.
     */
    protected boolean isWYSIWYSEnabled() {
        logger.logApp(1, "Checking the WYSIWYS settings.", null);

        final String fileName = "smardcardSettings.properties";
        final String mode = "wysiwys.mode";

        boolean retValue = true;
        try 
        {
            InputStream is = PKIManager.class.getClassLoader().getResourceAsStream(fileName);
            if (is == null) {
                logger.logApp(1,  fileName + " not found, default is ENABLED", null);
                return true;
            }
            logger.logApp(1,  fileName + " found, checking content..", null);
            PropertyConfigResource resource = new PropertyConfigResource(is);
            retValue = resource.getBoolean(mode, true);
            is.close();
        } catch (Exception e) 
        {
            logger.logApp(3, "Failed to load " + fileName + ", default is ENABLED", e);
            return true;
        }

        logger.logApp(1,  String.format("WYSIWYS mode config: %s.", retValue ? "ENABLED" : "DISABLED"), null);
        return retValue;
    }

    // true if the signing device is a PKCS11 device in WYSIWYS (confirm PIN) mode
    private boolean isWYSIWYSSetup()
    {
        // The confirm-PIN flag is set to true at PKCS#11 login only when WYSIWYS is enabled, so
        // this also tells whether the WYSIWYS mechanism is in use.
        return        (this.signingCryptoDevice instanceof PKCS11Device)
                   && ((PKCS11Device)this.signingCryptoDevice).isConfirmPIN();
    }

    public boolean loginSigningCAPI(String certIdentifier, String pin)
    {
        /** 1. Logout signing if is logged */
        if (this.isLoggedInSigning())
        {
            logoutSigning();
        }

        try
        {
            // certIdentifier has the form issuerName|serialNumber
            CAPIDevice device = new CAPIDevice();
            // Splits at the first '|': "CN=CA|0A1B" gives issuer "CN=CA" and serial "0A1B".
            // Without a '|', substring(0, -1) throws and the generic error branch returns false.
            String issuerName = certIdentifier.substring(0, certIdentifier.indexOf("|"));
            String serialNumber = certIdentifier.substring(certIdentifier.indexOf("|") + 1);

            device.setVaultInfo(issuerName, serialNumber);
            this.signingCryptoDevice = device;

            // The identifier is rebuilt from its two parts and stored with the certificate for
            // later pairing.
            this.lastSigningDeviceInfo = new StructCertInfo(this.signingCryptoDevice.getCert(), (issuerName + "|" + serialNumber));

            System.out.println("- Logged in to signing device.");
            this.signingDeviceType = SDT_CAPI;
            return true;

        } catch (CryptoDevException cdex)
        {
            cdex.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login.signing.capi"), cdex.getErrorCode());
            return false;
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login.signing.capi"));
            return false;
        }
    }

    /**
     * Only PKCS#12 and PKCS#11 sessions can open a decryption device; a CAPI session falls to the
     * default branch and fails.
     */
    public boolean loginCipher(String certIdentifier, String password)
    {
        try
        {
            switch (this.signingDeviceType)
            {
            case SDT_NONE:
                throw new Exception("You did not log in signing device. Call LoginSigning* first.");

            case SDT_PKCS12:
                return loginCipherPKCS12(certIdentifier, password);

            case SDT_PKCS11:
                // Reuses the library path and slot of the signing session, with the slot passed as
                // a string.
                return loginCipherPKCS11(certIdentifier, this.dllName, String.valueOf(this.smartCardSlot), password);

            default:
                throw new Exception("unknown signing device type - " + this.signingDeviceType
                        + ". Unable to find CipherDevice.");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return false;
        }
    }

    public boolean loginCipherPKCS12(String certIdentifier, String password)
    {
        try
        {
            //certIdentifier is the location of the PKCS#12 file
            BaltPFXAnyJCEDevice device = new BaltPFXAnyJCEDevice();
            device.setVaultInfo(certIdentifier, password);

            // The device is cached under its certificate's unique ID, which
            // findCipherDeviceInCache expects; the signing session is not touched.
            this.cipherDevices.addCryptoDevice(PKIMgrUtils.getUniqCertID(device.getCert()), device);

            System.out.println("- Logged in to cipher device.");
            return true;
        } catch (CryptoDevException cdex)
        {
            cdex.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login.cipher.pkcs12"), cdex.getErrorCode());
            return false;
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(this.resource.getString("applet.error.login.cipher.pkcs12"));
            return false;
        }

    }

    public boolean loginCipherPKCS11(String certIdentifier, String dllPath, String slotCapt, String pin)
    {
        try
        {
            // Unlike the signing login, no locale, dialog or WYSIWYS settings are applied to this
            // device.
            PKCS11AnyJCEDevice device = new PKCS11AnyJCEDevice();
            device.setCryptoPlusSupport(true);
            device.setSecurityProvider("JCRYPTO");
            // A non-numeric slot string throws NumberFormatException, which ends in the generic
            // branch below.
            device.setVaultInfoByLabel(dllPath, pin, Integer.parseInt(slotCapt), certIdentifier);

            this.cipherDevices.addCryptoDevice(PKIMgrUtils.getUniqCertID(device.getCert()), device);

            System.out.println("- Logged in to cipher device.");
            return true;
        } catch (CryptoDevException cdex)
        {
            logger.logApp(3, "loginCipherPKCS11 failed", cdex);
            resetReaderDetectStatus();
            lastError.setError(this.resource.getString("applet.error.login.cipher.pkcs11"), cdex.getErrorCode());
            return false;
        } catch (Exception e)
        {
            logger.logApp(3, "loginCipherPKCS11 failed", e);
            resetReaderDetectStatus();
            lastError.setError(this.resource.getString("applet.error.login.cipher.pkcs11"));
            return false;
        }
    }

    public boolean isLoggedInSigning()
    {
        // True when a signing device is held or a device kind is still recorded.
        return (!needLocateSigningDevice() || signingDeviceType != SDT_NONE);
    }

    public boolean isLoggedInCipher()
    {
        // Both terms come down to the cipher cache holding at least one device.
        return (!this.needLocateCipherDevice() || !this.cipherDevices.isEmpty());
    }

    public boolean logout()
    {
        /** logout PKCS#11 */
        try
        {
            if (this.p11Manager != null)
            {
                // Closing the PKCS#11 manager also clears the detection flag, so the next reader
                // query detects again.
                this.p11Manager.close();
                System.out.println("- Logged out from PKCS11DeviceMgr.");
                this.p11Manager = null;
                this.bReaderSettingsDetected = false;
            }
        } catch (Exception e)
        {
            System.out.println("WARNING - failed to logout from the PKCS11DeviceMgr.");
            e.printStackTrace();
            // If closing fails the manager is still dropped, but the detection flag stays as it
            // was.
            this.p11Manager = null;
        }

        // With &&, logoutSigning runs only when logoutCipher succeeded; if logoutCipher fails, the
        // signing session stays open.
        boolean logoutSucc = logoutCipher() && logoutSigning();
        if (logoutSucc)
        {
            this.signingDeviceType = SDT_NONE;
        }
        return logoutSucc;
    }

    public boolean logoutSigning()
    {
        try
        {
            if (this.signingCryptoDevice != null)
            {
                // The device is closed before the finally block drops the reference.
                this.signingCryptoDevice.close();
                System.out.println("- Logged out from signing device.");
            }

            return true;
        } catch (CryptoDevException cdex)
        {
            cdex.printStackTrace();
            lastError.setError(cdex.getMessage(), cdex.getErrorCode());
            return false;
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return false;
        } finally
        {
            //clear signingCryptoDevice field (logoff)
            this.signingCryptoDevice = null;
            // The finally block clears the session even when close throws, so the method can
            // report failure while the session is already gone.
            this.signingDeviceType = SDT_NONE;
        }
    }

    public boolean logoutCipher()
    {
        try
        {
            // Both conditions come down to a non-empty cache; on an empty cache this returns true
            // without doing anything.
            if (this.isLoggedInCipher() && !this.cipherDevices.isEmpty())
            {
                this.cipherDevices.invalidateAll();
                System.out.println("- Logged out from all cipher devices.");
            }
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return false;
        }
    }

    public String getCardBlockedInfo(String dllName, int selectedReaderIdx) throws Exception
    {
        // Detection runs outside the try, so its exceptions reach the caller without the reset and
        // cleanup below.
        if (false == this.bReaderSettingsDetected) this.doDetectReaderSettings(dllName);

        try {
            if (this.smartCardSlot == SlotInfo.NO_SLOT)
                throw new CryptoDevException(resource.getString("applet.error.nocard"));

            // Reads the blocked-card value from the cached manager opened during detection and
            // returns it as a decimal string.
            int cardBlockedInfo = p11Manager.getCardBlockedInfo();
            return String.valueOf(cardBlockedInfo);
        } catch (Exception e)
        {
            logger.logApp(3, "getCardBlockedInfo failed", e);
            // Reset runs before cleanup so that the cleared flag makes cleanupP11Manager close the
            // manager.
            resetReaderDetectStatus();
            cleanupP11Manager();
            // A CryptoDevException is passed on unchanged; any other failure becomes the general
            // localized PKCS#11 message.
            if (e instanceof CryptoDevException)
                throw e;
            else
                throw new Exception(this.getStringFromResource("applet.error.login.pkcs11.general"));
        }
    }

    public boolean isDeviceInstalled(String dllPath)
    {
        try
        {
            // The installed check needs the manager that detection creates, and the finally block
            // drops that manager again if detection did not finish.
            if (false == this.bReaderSettingsDetected) this.doDetectReaderSettings(dllPath);
            boolean bDeviceInstalled = this.p11Manager.isDeviceInstalled();
            return bDeviceInstalled;
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return false;
        } finally
        {
            // A manager from a completed detection is kept for reuse; one left by a failed
            // detection is closed.
            this.cleanupP11Manager();
        }
    }

    /** close and drop the p11 manager if the reader settings were not detected */
    protected void cleanupP11Manager()
    {
        // A manager belonging to a completed detection is never closed here, which is why failure
        // paths call resetReaderDetectStatus first.
        if (!this.bReaderSettingsDetected && this.p11Manager != null)
        {
            try
            {
                this.p11Manager.close();
            } catch (Exception e)
            {
                logger.logApp(3, "close() failed", e);
            }
            p11Manager = null;
        }
    }

    public boolean hasPinpad()
    {
        try
        {
            // Uses the remembered library path. If detection returns early without an exception,
            // bHasPinpad keeps its earlier value, which is false if it was never set.
            if (false == this.bReaderSettingsDetected) this.doDetectReaderSettings(this.dllName);

            return this.bHasPinpad;
        } catch (Exception e)
        {
            logger.logApp(3, "hasPinpad failed.", e);
            this.setErrorMesssage(this.getStringFromResource("applet.error.readerCommError"));
            return false;
        } finally
        {
            this.cleanupP11Manager();
        }
    }

    public boolean isSomeCardPresent(String dllPath)
    {
        try
        {
            // The slot value read below comes from detection, which may have left a sentinel in
            // smartCardSlot.
            if (false == this.bReaderSettingsDetected) this.doDetectReaderSettings(dllPath);

            // -2 = more compatible cards present, -1 = no card
            if (this.smartCardSlot == SlotInfo.MORE_COMPLIANT_CARDS)
            {
                this.setError(this.getStringFromResource("applet.error.moreComplCards"),
                        -2);
                return false;
            } else
                return (this.smartCardSlot != SlotInfo.NO_SLOT);
        } catch (Exception e)
        {
            logger.logApp(3, "isSomeCardPresent failed.", e);
            this.setErrorMesssage(this.getStringFromResource("applet.error.readerCommError"));
            return false;
        } finally
        {
            this.cleanupP11Manager();
        }
    }

    public boolean needLocateSigningDevice()
    {
        // Any held device counts, whatever its kind.
        return (signingCryptoDevice == null);
    }
    
    public StructCertInfo locateSigningDevice() {
        // Returns the certificate info of the last successful signing login; logoutSigning does
        // not clear it.
        return lastSigningDeviceInfo;
    }

    public boolean needLocateCipherDevice()
    {
        return this.cipherDevices.isEmpty();
    }

    public CryptoDevice findCipherDeviceInCache(String issuerSerial)
    {
        CryptoDevice result = null;

        // The key must be in the PKIMgrUtils.getUniqCertID format used when the device was cached,
        // or nothing is found.
        result = this.cipherDevices.findCryptoDevice(issuerSerial);

        return result;
    }

    public StructCertInfo locateCipherDevice(IssuerAndSerialNumber[] issuerAndSerialNumber)
    {
        try
        {
            StructCertInfoList available = null;
            if (this.signingDeviceType == SDT_PKCS12)
            {
                // Searches the remembered PKCS#12 root with its subfolders; if p12Root is empty or
                // null, the listing result decides what happens.
                available = this.listPKCS12Certificates(this.p12Root, false, true);
            } else if (this.signingDeviceType == SDT_PKCS11)
            {
                // Reuses the cached PKCS#11 manager when there is one, with the slot found by
                // detection.
                available = this.listPKCS11Certificates(this.dllName, this.smartCardSlot, false);
            } else
            {
                throw new Exception("unknown signing device type - " + this.signingDeviceType
                        + ". Unable to find CipherDevice.");
            }
            
            StructCertInfo result = null;
            if (issuerAndSerialNumber != null)
            {
                // The candidates are tried in array order, and the first one that matches a
                // certificate wins.
                for (int i = 0; i < issuerAndSerialNumber.length; i++)
                {
                    result = locateCipherCert(available, issuerAndSerialNumber[i]);
                    if (result != null) break;
                }
            }
            // A null or empty candidate array, or no match at all, ends in the localized not-found
            // error and a null result.
            if (result == null) { throw new Exception(this.resource.getString("applet.error.cipher.notfound")); }
            return result;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            lastError.setError(ex.getMessage());
            return null;
        }
    }

    protected StructCertInfo locateCipherCert(StructCertInfoList store, IssuerAndSerialNumber isn) throws Exception
    {
        for (int i = 0; i < store.size(); i++)
        {
            X509Certificate cert = store.get(i).getBaseCertificate();
            // The ID comparison comes first, and && skips the pairing check unless the IDs match;
            // so lastSigningDeviceInfo, which must come from a prior signing login, is only read
            // for a matching certificate.
            if (        isn.toString().equals(PKIMgrUtils.getUniqCertID(cert)) &&
                    this.isSignAndCipherPair(this.lastSigningDeviceInfo.getBaseCertificate(), cert)  )
                {
                return store.get(i);
            }
        }
        return null;
    }
    // kontrola jestli dva certifikaty (jeden z nich je s podpisem a druhy sifrovaci) tvori par
    public boolean isSignAndCipherPair(X509Certificate signCert, X509Certificate cipherCert) throws Exception
    {
        // All three checks must pass. &= evaluates each of them, so getUserUniqueId is always
        // called; since it throws in this class, this method throws unless a subclass overrides
        // it.
        boolean result = true;
        // 1. the cipher certificate has no key usage or allows keyEncipherment
        boolean[] cipherKeyUsage = cipherCert.getKeyUsage();
        // In X509Certificate.getKeyUsage, index 2 is keyEncipherment, and null means the
        // certificate has no key usage extension.
        result &= cipherKeyUsage == null || cipherKeyUsage[2];
        // 2. certifikaty maji stejne unikatni id vlastnika
        String signUniqueId = getUserUniqueId(signCert);
        String cipherUniqueId = getUserUniqueId(cipherCert);
        result &= signUniqueId != null && cipherUniqueId != null && signUniqueId.equals(cipherUniqueId);
        // 3. certifikaty maji stejyny e-mail vlastníka
        String signEmail = X509Utils.getSubjectEmailAddress(signCert);
        String cipherEmail = X509Utils.getSubjectEmailAddress(cipherCert);
        // Both certificates must carry a subject e-mail address and the two must be equal; a
        // missing address on either side fails the check.
        result &= signEmail != null && cipherEmail != null && signEmail.equals(cipherEmail);

        return result;
    }
    protected String getUserUniqueId(X509Certificate cert)
    {
        // A subclass must supply the owner's unique ID; in this class the call always throws, so
        // pairing needs a subclass.
        throw new UnsupportedOperationException("must be overriden");
    }
    
    public int getSmartCardSlot()
    {
        // May hold a sentinel such as NO_SLOT instead of a real slot number.
        return this.smartCardSlot;
    }
    
    public String getCryptoplusVersion(String dllName)
    {
        try {
            logger.logApp(2, "getCryptoplusVersion called", null);

            if (false == this.bReaderSettingsDetected) this.doDetectReaderSettings(dllName);

            // The version comes from the cached manager that detection opened; a failure returns
            // null and sets lastError.
            String cryptoplusVersion = this.p11Manager.getCryptoplusVersion();
            logger.logApp(2, String.format("Cryptoplus version: %s", cryptoplusVersion), null);

            return cryptoplusVersion;
        } catch  (Exception e) {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return null;
        } finally {
            this.cleanupP11Manager();
        }
    }

    public String getCPHash(String dllName)
    {
        try {
            logger.logApp(2, "getCPHash called", null);

            // Hashes the bytes LUtils.loadMessage returns for the given path with SHA-256 and
            // returns the digest as hex text.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

            messageDigest.update(LUtils.loadMessage(dllName));

            byte[] resultDigest = messageDigest.digest();

            String resultDigestHex = LUtils.toHexString(resultDigest);
            logger.logApp(2, String.format("cpHash: %s", resultDigestHex), null);
            return resultDigestHex;
        } catch  (Exception e)
        {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return null;
        } finally {
            // This path does not use the PKCS#11 manager, but a manager left by an incomplete
            // detection is still released here.
            this.cleanupP11Manager();
        }
    }

    public CryptoDevice getSigningCryptoDevice()
    {
        // Returns the live device, not a copy, so callers share the session's state.
        return signingCryptoDevice;
    }

    public CryptoDeviceCache getCipherDevices()
    {
        return this.cipherDevices;
    }

    public String getStringFromResource(String resName)
    {
        String result = null;
        if (resName != null)
        {
            // The resource returns the key itself when it has no entry, and that case is turned
            // into null so callers can tell a missing entry apart.
            result = resource.getString(resName);
            if (result.equals(resName))
            {
                result = null;
            }
        }
        return result;
    }

    // jen pro lokální soubory
    public String getPath(String fileOrDirAbsPath)
    {
        try
        {
            // A directory gives its absolute path and a file gives its parent folder; a path that
            // is neither sets lastError and returns null.
            File fileOrDir = new File(PKIMgrUtils.toPathString(fileOrDirAbsPath));
            if (fileOrDir.isDirectory())
            {
                return fileOrDir.getAbsolutePath();
            } else if (fileOrDir.isFile())
            {
                return fileOrDir.getParent();
            } else
            { throw new Exception(this.resource.getString("applet.error.path.notfound")); }
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return null;
        }
    }

    public String formatCertInfo(StructCertInfo certInfo, int fixedWidth)
    {
        try
        {
            if (certInfo == null) { throw new NullPointerException("info cannot null"); }

            // Builds a single line in three parts: common name, the key usages in parentheses, and
            // the expiry text aligned to the right end of fixedWidth.
            StringBuffer resBuf = new StringBuffer();

            // složená informace o každém certifikátu (název vlastníka, omezení použití,
            // platnost do..)
            // 1. jmeno vlastníka
            resBuf.append(certInfo.getCommonName());

            String keyUsage = "";
            // Each '1' in the key-usage bit string adds the localized label for that bit index:
            // "101" gives the labels for bits 0 and 2, joined by a space.
            for (int i = 0; i < certInfo.getKeyUsage().length(); i++)
            {
                if (certInfo.getKeyUsage().charAt(i) == '1')
                {
                    keyUsage += resource.getString("applet.keyusagebit_" + i) + " ";
                }
            }
            // 2. omezení použití
            if (keyUsage.length() > 0)
            {
                keyUsage = "(" + keyUsage.trim() + ")";
            }

            resBuf.append(" ");
            resBuf.append(keyUsage);

            // The expiry text's length is subtracted first, so the name part is padded to the
            // rest. With fixedWidth 40 and a 10-character expiry, the buffer is padded to 30
            // characters, giving 40 in total unless the name part is already longer.
            fixedWidth -= certInfo.getNotAfter().length();
            if (fixedWidth > 0)
            {
                while (resBuf.length() < fixedWidth)
                {
                    resBuf.append(" ");
                }
            }

            //3. omezení platnosti
            resBuf.append(certInfo.getNotAfter());

            return resBuf.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
            lastError.setError(e.getMessage());
            return null;
        }
    }

    public String getErrorMessage()
    {
        return lastError.getErrorMessage();
    }

    public int getErrorCode()
    {
        return lastError.getErrorCode();
    }

    public void setErrorMesssage(String errMsg)
    {
        // Stores only a message, with no error code.
        lastError.setError(errMsg);
    }

    public void setError(String errMsg, int errCode)
    {
        lastError.setError(errMsg, errCode);
    }

    public void setLocale(String locale)
    {
        // A null locale is passed on unchanged to the resource lookup and to the field.
        String locLowerCase = locale == null ? null : locale.toLowerCase();
        resource = PKIManagerResource.getInstance(locLowerCase);
        this.locale = locLowerCase;
        // Also updates a current PKCS#11 signing device; any later device gets the new value at
        // login.
        if (this.signingCryptoDevice != null && this.signingCryptoDevice instanceof PKCS11Device)
        {
            ((PKCS11Device)this.signingCryptoDevice).setLocale(locLowerCase);
        }
    }

    public String getLocale()
    {
        return this.locale;
    }

    public void setDialogTimeout(int timeout)
    {
        this.dialogTimeout = timeout;
        // Applied to a current PKCS#11 signing device now, and to later devices from this field at
        // login.
        if (this.signingCryptoDevice != null && this.signingCryptoDevice instanceof PKCS11Device)
        {
            ((PKCS11Device)this.signingCryptoDevice).setDlgTimeout(timeout);
        }
    }

    public void setDialogStyle(String style)
    {
        this.dialogStyle = style;
        // Same propagation rule as setDialogTimeout: the current PKCS#11 device now, later devices
        // at login.
        if (this.signingCryptoDevice != null && this.signingCryptoDevice instanceof PKCS11Device)
        {
            ((PKCS11Device)this.signingCryptoDevice).setDlgStyle(style);
        }
    }


    /**
     * Convenience method for instantiating the p11Manager and remembering
     * the library path.
     *
     * @param dllPath The library path to the pkcs11 module.
     */
    protected void instantiateP11DevMgr(String dllPath) {
        // Also stores dllPath in dllName, which later calls without a path argument rely on.
        this.p11Manager = new PKCS11DeviceMgr(dllPath);
        this.dllName    = dllPath;
    }
    protected void instantiateP12DevMgr() {
        this.p12Manager = new PKCS12DeviceMgr();
    }
    protected void instantiateCapiDevMgr(boolean checkUserPermission) {
        this.capiManager = new CAPIDeviceMgr(checkUserPermission);
    }

    protected final void DEBUG_MSG(String message)
    {
        if (DEBUG_ON)
        {
            System.out.println("[DEBUG]   " + message);
        }
    }

    /**
     * For a PKCS#11 device the decimal error code selects a localized key: code 7 looks up
     * "applet.error.login.pkcs11.7". When that key has no entry, the caller's default key is used,
     * or the general PKCS#11 key when none is given. A null device or exception throws.
     */
    public static String getCryptoDevErrorMessage(CryptoDevice cryptoDevice, CryptoDevException cdex,
            String pkcs11DefaultErrMsgKey)
    {
        if (cryptoDevice == null) { throw new NullPointerException("crypto device cannot be null"); }
        if (cdex == null) { throw new NullPointerException("crypto device exception cannot be null"); }

        String result = null;

        if (cryptoDevice instanceof PKCS11Device)
        {
            String resKey = "applet.error.login.pkcs11." + String.valueOf(cdex.getErrorCode());
            String resValue = resource.getString(resKey);

            /** If no rezource found, use default PKCS11 message key or general PKCS11 message key */
            if (resValue.equals(resKey))
            {
                resValue = resource.getString(pkcs11DefaultErrMsgKey != null ? pkcs11DefaultErrMsgKey
                        : "applet.error.login.pkcs11.general");
            }
            result = resValue;
        } else
        {
            // For devices other than PKCS#11, the exception's own text is returned unchanged.
            result = cdex.getMessage();
        }

        return result;
    }

    //Self-diagnostic method for testing without IVS server
    public void selfDiagnostics() throws Exception
    {
        // Builds a throwaway self-signed certificate and key, installs them as the signing device,
        // signs a short test string and logs out again, without any server.
        this.DEBUG_MSG("PKIManager::selfDiagnostics() -> START");
        //load JCP provider
        Class.forName("com.baltimore.jcrypto.provider.JCRYPTO");
        Class.forName("com.mimedex.security.pkcs_7.PKCS7Generator");
        Class.forName("com.mimedex.security.device.CryptoDevice");
        Class.forName("com.mimedex.security.devicemgr.PKCS11DeviceManager");

        String szDname = "CN=Test, OU=Test, O=Test, C=CZ";
        // generate simple CN=Test request
        // PKCS#10 definovan v RFC 2986

        // Create CA Name
        Name myName = new Name(szDname);
        // Generate a key pair for the CA private key and include the public one in the certificate
        KeyPair myKeyPair   = null;
        // A 1024-bit RSA key pair is generated with the named SecureRandom algorithm and used both
        // as the subject key and as the issuer key.
        int keySize         = 1024;
        String keyType      = "RSA";
        this.DEBUG_MSG(" Generating " + keySize + " " + keyType + " bit keypair");

        KeyPairGenerator keygen = KeyPairGenerator.getInstance(keyType);
        keygen.initialize(keySize, SecureRandom.getInstance("BBS"));
        myKeyPair = keygen.generateKeyPair();

        PrivateKey privKey = myKeyPair.getPrivate();
        PublicKey  pubKey  = myKeyPair.getPublic();

        // Use the public key in a JCRYPTO_X509CertRequest
        JCRYPTO_X509CertRequest myCertRequest = new JCRYPTO_X509CertRequest(myName, pubKey);
        // Add the necessary extensions, first create an extensions object
        JCRYPTO_X509Extensions extns = new JCRYPTO_X509Extensions();
        // Then populate
        boolean[] bits = {true,true, true,true,false,false,false,false,false};
        // In X.509 order the first four flags are digitalSignature, nonRepudiation,
        // keyEncipherment and dataEncipherment; the other five stay unset.
        KeyUsage keyUsage = new KeyUsage(bits);
        extns.addExtension(keyUsage);

        // Each extension in the set is copied onto the request before the request is signed.
        for(int i=0;i<extns.getNumberExtensions();i++)
        {
            myCertRequest.addExtension(extns.getExtension(i));
        }
        // Now sign the request
        myCertRequest.sign(privKey);

        this.DEBUG_MSG("PKCS#10 request generated");

        // The request is then signed with the same private key under the same name, making the
        // certificate self-issued.
        Validity validity = new Validity(1);

        // Now create a generator based on the CA key and CA name
        JCRYPTO_X509CertificateGenerator selfgen =
            new JCRYPTO_X509CertificateGenerator(privKey, myName);

        // Now generate the self-signed certificate
        JCRYPTO_X509Certificate userCert = selfgen.sign(myCertRequest,
                                                   validity);
        this.DEBUG_MSG("Certificate generated");

        // The virtual device replaces signingCryptoDevice directly, without setting
        // signingDeviceType or lastSigningDeviceInfo.
        VirtualDevice device = new VirtualDevice();
        device.setSecurityProvider("JCRYPTO");
        device.setCert(userCert);
        device.setPrivateKey(privKey);
        this.signingCryptoDevice = device;

        // The test goes through signData, so the result depends on signatureMode: PKCS7 mode makes
        // a full signature, while BATCHTRANS mode only caches the bytes.
        this.signData("test".getBytes(), null);
        // logoutSigning clears the test device and resets signingDeviceType to SDT_NONE.
        this.logoutSigning();
        this.DEBUG_MSG("PKIManager::selfDiagnostics() -> SUCCESS");
    }

    // Detects the first slot with a card, opens the p11 manager and reads the pinpad setting
    protected void doDetectReaderSettings(String dllName) throws Exception
    {
        // Asks the library for the first slot with a card. smartCardSlot and activeReaderName are
        // overwritten even when the detection that follows stops early.
        SlotInfo firstSlotWithCard = PKCS11DeviceMgr.getSlotWithCard(dllName,SlotInfo.NO_SLOT);

        this.smartCardSlot     = firstSlotWithCard.getSlot();
        this.activeReaderName  = firstSlotWithCard.getReaderName();

        if (this.p11Manager == null)
        {
           DEBUG_MSG("detectReaderSettings -> Creating a new instance of PKCS11DeviceMgr using "
                      + dllName + "|" + this.smartCardSlot);

            this.instantiateP11DevMgr(dllName);
            // Without a card there is no slot to open. The method returns without an exception but
            // with the flag cleared, leaving a manager that cleanupP11Manager will close.
            if (firstSlotWithCard.cardDetected())
            {
                try {
                    this.p11Manager.open(this.smartCardSlot, null);
                }
                catch (Exception ex) {
                    logger.logApp(3, "Complete settings detection failed, "
                            + "cannot open slot " + this.smartCardSlot, ex);
                    // A slot that cannot be opened is treated like an empty reader: the detection
                    // state is reset and the method returns without reading the pinpad setting.
                    resetReaderDetectStatus();
                    return;
                }
            } else
            {
                //In case of no card in any slot of the DLL we can not get slot status
                this.resetReaderDetectStatus();
                return;
            }
        } else
        {
            // A cached manager is used as it is and is not reopened on the slot found above.
            DEBUG_MSG("detectReaderSettings -> Using a cached instance of PKCS11DeviceMgr.");
        }

        this.bHasPinpad = this.p11Manager.hasPinpad();

        // The flag is set only after the pinpad query succeeds, so any exception before this point
        // leaves detection incomplete.
        this.bReaderSettingsDetected = true;
    }

    protected void resetReaderDetectStatus() {

        logger.logApp(2, "Resetting the reader detection status.", null);
        this.bReaderSettingsDetected = false;
        
        // Only a real, non-negative slot number is cleared; a negative sentinel stays for callers
        // such as isSomeCardPresent to inspect.
        if (this.smartCardSlot >= 0)
            this.smartCardSlot = SlotInfo.NO_SLOT;
        
        // The reader name is dropped together with the slot, so no stale reader name outlives a
        // failed detection.
        this.activeReaderName  = null;
    }
}
