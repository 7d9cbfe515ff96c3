/*
 * Reads values from X.509 certificate and CRL extensions, encodes certificates and CRLs to PEM,
 * computes digest fingerprints, builds certificates and CRLs through CertificateFactory, and
 * registers security providers. Every extension getter passes the raw bytes from getExtensionValue
 * through parseDERObjectFromExtension, which strips the OCTET STRING wrapper before the value is
 * interpreted. A static initializer checks once, at class load, whether the JCRYPTO provider can
 * supply an X.509 CertificateFactory and records the answer in bJCryptoCertAvailable.
 * buildX509Certificate(InputStream, String) and addMissingKTClasses both read that flag. The
 * byte-array certificate builder hands its original bytes to tryAlternativeParser when the factory
 * path fails.
 */
package com.mimedex.security.util;

import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodable;
import com.mimedex.asn1.DEREnumerated;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DERObject;
import com.mimedex.asn1.DERObjectIdentifier;
import com.mimedex.asn1.DEROctetString;
import com.mimedex.asn1.DERString;
import com.mimedex.asn1.DERTaggedObject;
import com.mimedex.asn1.x509.AuthorityKeyIdentifier;
import com.mimedex.asn1.x509.GeneralName;
import com.mimedex.asn1.x509.GeneralNames;
import com.mimedex.asn1.x509.SubjectKeyIdentifier;
import com.mimedex.asn1.x509.X509Extensions;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class contains utility operations with X.509 certificate and CRL.
 */

public class X509Utils {

    private static final LLogger logger = LLoggerFactory.getLogger(X509Utils.class);

    /**
     * Stays true unless the static block below fails to get a JCRYPTO X.509 factory; it is
     * computed only at class load, so installing JCRYPTO later through initSecProvider does not
     * change it.
     */
    private static boolean bJCryptoCertAvailable = true;

    static {
        // The factory returned here is thrown away; only whether the call throws matters, and
        // either a missing provider or a provider without X.509 support clears the flag.
        try {
            CertificateFactory.getInstance("X.509", "JCRYPTO");
        } catch (CertificateException ex) {
            logger.logApp(2, "JCRYPTO X.509 certificate implementation not available.", null);
            bJCryptoCertAvailable = false;
        } catch (NoSuchProviderException eNSP) {
            logger.logApp(2, "JCRYPTO provider not available.", null);
            bJCryptoCertAvailable = false;
        }
    }


    /**
     * Takes element 1 of the subject alternative names, casts its name to an octet string and
     * turns the bytes into a String with the platform default charset; returns null when the
     * extension is absent or that element is null, and throws ClassCastException if the name is
     * not an octet string.
     */
    public static String getSubjectEmailAddress(X509Certificate certificate) {
        if (certificate == null) {
            throw new NullPointerException("certificate cannot be null");
        }
        // getExtensionValue gives null for a missing extension, and parseDERObjectFromExtension
        // passes that null straight through, which is what makes the null check below work.
        DERObject object = parseDERObjectFromExtension(certificate.getExtensionValue(X509Extensions.SubjectAlternativeName.getId()));
        if (object != null) {
            GeneralName gn = GeneralNames.getInstance(ASN1Sequence.getInstance(object)).getElement(1/*EMail_index*/);
            if (gn != null) {
                return new String(((DEROctetString) gn.getName()).getOctets());
            }
        }
        return null;
    }

    /**
     * Takes element 0 of the subject alternative names and expects its name to be a sequence whose
     * second item is a tagged object wrapping a string, which is returned; any other shape fails
     * on one of the casts with ClassCastException.
     */
    public static String getOtherName(X509Certificate certificate) {
        if (certificate == null) {
            throw new NullPointerException("certificate cannot be null");
        }
        DERObject object = parseDERObjectFromExtension(certificate.getExtensionValue(X509Extensions.SubjectAlternativeName.getId()));
        if (object != null) {
            GeneralName gn = GeneralNames.getInstance(ASN1Sequence.getInstance(object)).getElement(0/*OtherName_index*/);
            if (gn != null) {
                ASN1Sequence seq = (ASN1Sequence) gn.getName();
                DEREncodable obj = seq.getObjectAt(1);
                obj = ((DERTaggedObject) obj).getObject();
                return ((DERString) obj).getString();
            }
        }
        return null;
    }

    /**
     * Used by both policy getters; yields the certificate policies extension as a sequence, or
     * null when the certificate has none, so callers only have to check the size.
     */
    private static ASN1Sequence getPolicyInfos(X509Certificate certificate) {
        if (certificate == null) {
            throw new NullPointerException("certificate cannot be null");
        }
        DERObject object = parseDERObjectFromExtension(certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId()));
        if (object != null) {
            return ASN1Sequence.getInstance(object);
        }
        return null;
    }

    /**
     * Only the first policy entry is read and any later ones are ignored; null comes back when the
     * extension is absent, the sequence is empty or the first entry is empty.
     */
    public static String getCertificatePolicy(X509Certificate certificate) {
        ASN1Sequence policies = getPolicyInfos(certificate);
        if (policies != null && policies.getSize() >= 1) {
            ASN1Sequence information = (ASN1Sequence) policies.getObjectAt(0);
            if (information.getSize() < 1) {   //must be at least 1
                return null;
            }
            DERObjectIdentifier policyIdentifier = (DERObjectIdentifier) information.getObjectAt(0); //getObjectAt(0) is PolicyIdentifier (defined in RFC3280)
            return policyIdentifier.getId();
        } else {
            return null;
        }
    }

    /**
     * Walks first policy, its qualifier list, the first qualifier, checks the qualifier
     * identifier, then takes the qualifier's second item as the user notice and reads its first
     * item. Text is returned only when that first item is a string. A notice that starts with a
     * reference sequence gives null, even if explicit text follows it.
     */
    public static String getCertPolicyUserNotice(X509Certificate certificate) {
        ASN1Sequence policies = getPolicyInfos(certificate);
        if (policies != null && policies.getSize() >= 1) {
            ASN1Sequence information = (ASN1Sequence) policies.getObjectAt(0);
            if (information.getSize() < 2) {   //must be at least 2
                return null;
            }
            ASN1Sequence polQualifiers = (ASN1Sequence) information.getObjectAt(1); //getObjectAt(1) is a list of OID and polQualifierID
            // Only the first qualifier is examined, so a matching qualifier in a later position is
            // never found.
            ASN1Sequence polQualInfo = (ASN1Sequence) polQualifiers.getObjectAt(0);
            DERObjectIdentifier polQualID = (DERObjectIdentifier) polQualInfo.getObjectAt(0);
            if (!polQualID.getId().equals("1.3.6.1.5.5.7.2.2")) {
                return null; //polQualifierID must be "1.3.6.1.5.5.7.2.2"
            }
            if (polQualInfo.getSize() < 1) {
                return null;
            }
            ASN1Sequence  userNotice = (ASN1Sequence) polQualInfo.getObjectAt(1);
            if (userNotice.getSize() < 1) {
                return null;
            }
            //first field of UserNotice
            //next may be:
            //ExplicitText ::= VisibleString (SIZE (1..200)) --- cannot be longer than 200 characters
            //IA5String
            //DisplayText  ::= CHOICE {        --- cannot be longer than 200 characters
            //     visibleString    VisibleString  (SIZE (1..200)),
            //     bmpString        BMPString      (SIZE (1..200)),
            //     utf8String       UTF8String     (SIZE (1..200))  }
            //NoticeReference ::= SEQUENCE {
            //     organization     DisplayText,
            //     noticeNumbers    SEQUENCE OF INTEGER }
            DEREncodable nextObj = userNotice.getObjectAt(0); //next object
            if (nextObj instanceof ASN1Sequence) {
                return null; //NoticeReference
            }
            // The cast sits inside the try so that a first item that is neither a sequence nor a
            // string prints a stack trace and yields null instead of throwing ClassCastException
            // to the caller.
            try {
                DERString displayText = (DERString) nextObj;
                return displayText.getString();
            } catch (Exception e) {
                //nextobj is not instance of com.mimedex.asn1.DERString
                e.printStackTrace();
                return null;
            }
        } else {
            //no policy information present
            return null;
        }
    }

    /**
     * Each key purpose identifier is stored as both key and value, so callers can test a purpose
     * with containsKey; repeated identifiers collapse into one entry. An absent extension or an
     * empty sequence returns null, never an empty table.
     */
    public static Hashtable getExtKeyUsageIDs(X509Certificate cert) {
        if (cert == null) {
            throw new NullPointerException("cert cannot be null");
        }
        DERObject object = parseDERObjectFromExtension(cert.getExtensionValue(X509Extensions.ExtendedKeyUsage.getId()));
        if (object != null) {
            Enumeration e = ASN1Sequence.getInstance(object).getObjects();
            if (e.hasMoreElements()) {
                Hashtable result = new Hashtable();
                while (e.hasMoreElements()) {
                    String id = DERObjectIdentifier.getInstance(e.nextElement()).getId();
                    result.put(id, id);
                }
                return result;
            }
        }
        return null;
    }

    public static BigInteger getCRLNumber(X509CRL crl) {
        if (crl == null) {
            throw new NullPointerException("cert cannot be null");
        }
        // The extension content is read directly as an INTEGER; a CRL without the extension gives
        // null.
        DERObject object = parseDERObjectFromExtension(crl.getExtensionValue(X509Extensions.CRLNumber.getId()));
        if (object != null) {
            return DERInteger.getInstance(object).getValue();
        }
        return null;
    }

    public static BigInteger getCRLReasonCode(X509CRLEntry crlEntry) {
        if (crlEntry == null) {
            throw new NullPointerException("crlEntry cannot be null");
        }
        // The reason code can come out of parseDERObjectFromExtension still wrapped in an octet
        // string; in that case one more layer is parsed before the value is read as ENUMERATED.
        DERObject object = parseDERObjectFromExtension(crlEntry.getExtensionValue(X509Extensions.ReasonCode.getId()));
        if (object != null) {
            if (object instanceof DEROctetString) {
                try {
                    object = ASN1Utils.readASN1Object(((DEROctetString) object).getOctets());
                } catch (IOException e) {
                    // A parse failure of the inner layer surfaces as IllegalArgumentException, the
                    // same exception type parseDERObjectFromExtension uses for the outer layer.
                    throw new IllegalArgumentException("failed to parse from DEROctedString due to - " + e, e);
                }
            }
            return DEREnumerated.getInstance(object).getValue();
        }
        return null;
    }

    /**
     * For keys whose format is "X509" or "X.509" the result is a new DER SEQUENCE of modulus then
     * exponent. That branch assumes an RSA key, so any other key type fails with
     * ClassCastException. Keys already in "PKCS#1" format are returned as encoded. A null format
     * gives IllegalArgumentException and any other format gives UnsupportedOperationException.
     */
    public static byte[] getPKCS1EncodedPublicKey(PublicKey publicKey) {
        if (publicKey == null) {
            throw new NullPointerException("publicKey cannot be null");
        }
        String format = publicKey.getFormat();
        if (format == null) {
            throw new IllegalArgumentException("this public key format does not support encoding ");
        }
        if (format.equals("X509") || format.equals("X.509")) {
            BigInteger mod = ((RSAPublicKey) publicKey).getModulus();
            BigInteger exp = ((RSAPublicKey) publicKey).getPublicExponent();
            DERConstructedSequence seq = new DERConstructedSequence();
            // Modulus must be added before exponent, because the sequence is encoded in the order
            // the objects are added.
            seq.addObject(new DERInteger(mod));
            seq.addObject(new DERInteger(exp));
            return seq.getDERObject().toDERBytes();
        } else if (format.equals("PKCS#1")) {
            return publicKey.getEncoded();
        } else {
            throw new UnsupportedOperationException("unsupported public key format - " + format);
        }
    }

    /**
     * Output is an ASCII header line, the Base64 of the DER encoding, then an ASCII footer line,
     * all as bytes; a CertificateEncodingException becomes IllegalArgumentException.
     */
    public static byte[] toPEM(X509Certificate cert) {
        if (cert == null) {
            throw new NullPointerException("cert cannot be null");
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // getBytes("ASCII") can throw UnsupportedEncodingException, an IOException, which
                // the outer catch turns into IllegalStateException together with any write
                // failure.
                bos.write("-----BEGIN CERTIFICATE-----\n".getBytes("ASCII"));
                bos.write(Base64Coder.encode(cert.getEncoded()));
                bos.write("-----END CERTIFICATE-----\n".getBytes("ASCII"));
                return bos.toByteArray();
            } finally {
                bos.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("unable to encode to PEM due to - " + e, e);
        } catch (CertificateEncodingException eCE) {
            throw new IllegalArgumentException("failed to encode certificate to bytes due to - " + eCE, eCE);
        }
    }

    /**
     * Same layout and exception mapping as the certificate version, with the CRL header and footer
     * labels and CRLException turned into IllegalArgumentException.
     */
    public static byte[] toPEM(X509CRL crl) {
        if (crl == null) {
            throw new NullPointerException("crl cannot be null");
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                bos.write("-----BEGIN X509 CRL-----\n".getBytes("ASCII"));
                bos.write(Base64Coder.encode(crl.getEncoded()));
                bos.write("-----END X509 CRL-----\n".getBytes("ASCII"));
                return bos.toByteArray();
            } finally {
                bos.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("unable to encode to PEM due to - " + e, e);
        } catch (CRLException e) {
            throw new IllegalArgumentException("failed to encode CRL to bytes due to - " + e, e);
        }
    }

    /**
     * Hashes the full DER encoding of the certificate; the result length follows the algorithm,
     * for example 20 bytes for "SHA-1", 32 for "SHA-256" and 16 for "MD5". An unknown name throws
     * NoSuchAlgorithmException before the certificate is touched, and a null certificate fails
     * with NullPointerException at getEncoded.
     */
    public static byte[] getCertificateFingerprint(
        X509Certificate cert,
        String digestAlg) throws // example digest "SHA-1", "MD5", "SHA-256"
        NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(digestAlg);
        try {
            md.update(cert.getEncoded());
        } catch (CertificateEncodingException eCE) {
            throw new IllegalArgumentException("unable to encode certificate to bytes due to - " + eCE, eCE);
        }
        return md.digest();
    }

    public static byte[] getPublicKeyFingerprint(
        PublicKey publicKey,
        String digestAlg) throws // example digest "SHA-1", "MD5", "SHA-256"
        NoSuchAlgorithmException {
        // The hash covers the modulus and exponent sequence from getPKCS1EncodedPublicKey, not
        // publicKey.getEncoded(), so for X.509-format keys the fingerprint differs from a digest
        // of the key's own encoding, which also carries an algorithm identifier.
        MessageDigest md = MessageDigest.getInstance(digestAlg);
        md.update(getPKCS1EncodedPublicKey(publicKey));
        return md.digest();
    }

    /**
     * The authority key identifier allows to distinguish between multiple
     * public keys (eg., if a Certificate Authority possesses multiple private
     * keys).
     */
    public static AuthorityKeyIdentifier getAuthorityKeyId(X509Certificate cert) {
        if (cert == null) {
            throw new NullPointerException("cert cannot be null");
        }
        // The extension is looked up by this literal identifier string rather than an
        // X509Extensions constant and its content is parsed as an AuthorityKeyIdentifier; null
        // comes back when the certificate lacks it.
        DERObject object = parseDERObjectFromExtension(cert.getExtensionValue("2.5.29.35"));
        if (object != null) {
            return AuthorityKeyIdentifier.getInstance(object);
        }
        return null;
    }

    /**
     * CRL counterpart of the certificate method above, using the same identifier string and the
     * same parsing, returning null when the CRL lacks the extension.
     */
    public static AuthorityKeyIdentifier getAuthorityKeyId(X509CRL crl) {
        if (crl == null) {
            throw new NullPointerException("crl cannot be null");
        }
        DERObject object = parseDERObjectFromExtension(crl.getExtensionValue("2.5.29.35"));
        if (object != null) {
            return AuthorityKeyIdentifier.getInstance(object);
        }
        return null;
    }

    public static byte[] getSubjectKeyId(X509Certificate certificate) {
        if (certificate == null) {
            throw new NullPointerException("certificate cannot be null");
        }
        // Returns only the raw identifier bytes from the SubjectKeyIdentifier structure, or null
        // when the extension is absent.
        DERObject object = parseDERObjectFromExtension(certificate.getExtensionValue("2.5.29.14"));
        if (object != null) {
            return SubjectKeyIdentifier.getInstance(object).getKeyIdentifier();
        }
        return null;
    }

    /**
     * getExtensionValue returns the extension content wrapped in a DER OCTET STRING; the first
     * read unwraps that octet string and the second parses the bytes inside it. Null input gives
     * null, and malformed bytes give IllegalArgumentException.
     */
    private final static DERObject parseDERObjectFromExtension(byte[] extBytes) {
        if (extBytes == null) {
            return null;
        }
        try {
            ASN1OctetString os = ASN1OctetString.getInstance(ASN1Utils.readASN1Object(extBytes));
            return ASN1Utils.readASN1Object(os.getOctets());
        } catch (IOException e) {
            throw new IllegalArgumentException("failed to parse DER from  extension due to - " + e, e);
        }
    }

    public static X509Certificate buildX509Certificate(byte[] certBytes, String cfProvider) throws CertificateException, NoSuchProviderException {
        if (certBytes == null) {
            throw new NullPointerException("certificate bytes cannot be null");
        }
        // The stream is built here so that, if it is partly consumed by a failed factory attempt,
        // the fallback can still work from the untouched byte array.
        ByteArrayInputStream stream = new ByteArrayInputStream(certBytes);
        try {
            try {
                return buildX509Certificate(stream, cfProvider);
            }catch(Exception ex) {
                return tryAlternativeParser(certBytes, ex);
            }
        } finally {
            try {
                stream.close();
            } catch (IOException eIO) {
                throw new IllegalStateException("cert stream couldn't be closed - " + eIO, eIO);
            }
        }
    }

    /**
     * JCRYPTO is tried before BC, and only the first of them that is registered is used. Both are
     * reached by reflection, so neither has to be on the compile-time class path. Every failure,
     * including reflection errors, ends as a CertificateException carrying only the message of the
     * cause, which is logged first.
     */
    private static X509Certificate tryAlternativeParser(byte[] certBytes, Exception ex) throws CertificateException {
        logger.logApp(4, "X.509 Certificate build failed, trying another parser.", ex);
        try {
            if(Security.getProvider("JCRYPTO")!=null) {
                Class clazz = Class.forName("com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate");
                Constructor constructor = clazz.getDeclaredConstructor(new Class[]{byte[].class});
                X509Certificate jcryptoCert = (X509Certificate) constructor.newInstance(new Object[]{certBytes});
                logger.logApp(1, "Alternative parser successfull with JCRYPTO.", null);
                return jcryptoCert;
            }
            if(Security.getProvider("BC")!=null) {
                // The BC path first parses the bytes into a DER object, turns that into a
                // certificate structure through the structure class's static getInstance, and then
                // constructs the certificate object from that structure.
                DERObject derObject = ASN1Utils.readASN1Object(certBytes);
                Class clazz = Class.forName("org.bouncycastle.asn1.x509.X509CertificateStructure");
                Method method = clazz.getMethod("getInstance", new Class[]{Object.class});
                Object struct = method.invoke(null, new Object[] { derObject });
                Class clazz1 = Class.forName("org.bouncycastle.jce.provider.X509CertificateObject");
                Constructor constructor = clazz1.getDeclaredConstructor(new Class[]{Class.forName("org.bouncycastle.asn1.x509.X509CertificateStructure")});
                X509Certificate cert = (X509Certificate) constructor.newInstance(new Object[]{struct});
                logger.logApp(1, "Alternative parser successfull with BC.", null);
                return cert;
            }
            // Thrown inside the try, so the original failure is caught just below and converted to
            // CertificateException like the others when neither provider is registered.
            throw ex;
        } catch(Throwable th) {
            logger.logApp(3, "certificate is corrupted, other parsers failed or are not available, giving up.", th);
            throw new CertificateException(th.getMessage());
        }
    }

    public static X509Certificate buildX509Certificate(InputStream certBytesStream, String cfProvider) throws CertificateException, NoSuchProviderException {
        if (certBytesStream == null) {
            throw new NullPointerException("certificate bytes stream cannot be null");
        }
        CertificateFactory cf;
        try {
            // Because && binds tighter than ||, the default factory is used when the provider is
            // null, or when it equals "JCRYPTO" in any letter case and the class-load check
            // failed. For example "jcrypto" with the flag false uses the default, while "BC"
            // always asks for the named provider and throws NoSuchProviderException if it is not
            // registered.
            if (cfProvider == null || cfProvider.equalsIgnoreCase("JCRYPTO") && !bJCryptoCertAvailable) {
                cf = CertificateFactory.getInstance("X.509");
            } else {
                cf = CertificateFactory.getInstance("X.509", cfProvider);
            }
        } catch (CertificateException e) {
            // Only CertificateException is converted here; NoSuchProviderException from the named
            // lookup propagates unchanged as the signature declares.
            throw new IllegalStateException("unable to create CertificateFactory due to - " + e, e);
        }
        // Reads one certificate from the stream and leaves the stream open; closing it is the
        // caller's job, as the byte-array overload does.
        return (X509Certificate) cf.generateCertificate(certBytesStream);
    }

    /**
     * Wraps the bytes in a stream, delegates, and closes the stream in finally; unlike the
     * certificate builder there is no fallback parser, so CRLException and NoSuchProviderException
     * reach the caller.
     */
    public final static X509CRL buildX509CRL(byte[] crlBytes, String provider) throws NoSuchProviderException, CRLException {
        if (crlBytes == null) {
            throw new NullPointerException("crlBytes cannot be null");
        }
        InputStream is = new ByteArrayInputStream(crlBytes);
        try {
            return buildX509CRL(is, provider);
        } finally {
            try {
                is.close();
            } catch (IOException eIO) {
                throw new IllegalStateException("crl's stream could not be closed due to - " + eIO, eIO);
            }
        }
    }

    public final static X509CRL buildX509CRL(InputStream crlInputStream, String provider) throws NoSuchProviderException, CRLException {
        if (crlInputStream == null) {
            throw new NullPointerException("crl bytes stream cannot be null");
        }
        CertificateFactory cf;
        try {
            // Unlike the certificate builder there is no JCRYPTO availability check, so only a
            // null provider selects the default factory.
            if (provider == null) {
                cf = CertificateFactory.getInstance("X.509");
            } else {
                cf = CertificateFactory.getInstance("X.509", provider);
            }
        } catch (CertificateException eCE) {
            throw new IllegalStateException("failed to creat CertificateFactory due to - " + eCE, eCE);
        }
        return (X509CRL) cf.generateCRL(crlInputStream);
    }

    /**
     * Only "JCRYPTO" and "BC" are mapped to provider class names; any other name throws Exception,
     * and a null name fails with NullPointerException at equals. The class is loaded and created
     * with its no-argument constructor. Class-loading and instantiation errors propagate, which is
     * why the signature also declares Error.
     */
    public static void initSecProvider(String szProviderName) throws Exception, Error {
        Class secProviderClass = null;
        String szProviderClass = null;
        boolean bAdd = true;

        if (szProviderName.equals("JCRYPTO")) {
            bAdd = true;
            szProviderClass = "com.baltimore.jcrypto.provider.JCRYPTO";
        } else if (szProviderName.equals("BC")) {
            bAdd = true;
            szProviderClass = "org.bouncycastle.jce.provider.BouncyCastleProvider";
        } else {
            throw new Exception("Unknown provider name: " + szProviderName);
        }

        secProviderClass = Class.forName(szProviderClass);

        Object providerObject = null;
        providerObject = secProviderClass.newInstance();
        Provider providerInstance = null;

        if (providerObject instanceof Provider) {
            providerInstance = (Provider) providerObject;

            if (bAdd) {
                // Security.addProvider appends at the end of the provider list and leaves the list
                // unchanged if a provider with the same name is already installed.
                Security.addProvider(providerInstance);
            } else {
                Security.insertProviderAt(providerInstance, 1);
            }
        } else {
            // A class that loads and instantiates but is not a java.security.Provider is rejected
            // rather than registered.
            throw new Exception("Class " + szProviderClass + " exists, but is not the java.security.Provider instance.");
        }
    }

    /**
     * When the class-load check found no JCRYPTO X.509 factory, this adds platform implementations
     * to the JCRYPTO provider under the X.509 factory and the SHA-1 and MD5 digest names. When the
     * check succeeded it does nothing. The JCRYPTO provider must be registered whenever the flag
     * is false, because the looked-up provider is used directly.
     */
    public static void addMissingKTClasses() {
        Provider jcrypto = Security.getProvider("JCRYPTO");
        if (!bJCryptoCertAvailable) {
            jcrypto.put("CertificateFactory.X.509", "sun.security.provider.X509Factory");
            jcrypto.put("MessageDigest.SHA-1", "sun.security.provider.SHA");
            jcrypto.put("MessageDigest.MD5", "sun.security.provider.MD5");
            // These aliases let requests for "SHA" and "SHA1" from this provider resolve to the
            // SHA-1 entry added just above.
            jcrypto.put("Alg.Alias.MessageDigest.SHA", "SHA-1");
            jcrypto.put("Alg.Alias.MessageDigest.SHA1", "SHA-1");
        }
    }
}
