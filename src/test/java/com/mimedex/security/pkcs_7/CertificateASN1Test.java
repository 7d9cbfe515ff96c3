/*
 * Tests the project's ASN.1 and PKCS#7 code against a real RSA certificate that the JDK keytool
 * writes once per class into a temporary PKCS#12 file. makeCertificate stores the file's path in
 * keyStore and the JDK-loaded certificate in cert, and the tests then read both. Most checks set
 * the project's decoding against the JDK's own view of the same certificate, or against bytes the
 * test built itself. A mismatch therefore points at the project's encoders or decoders. The
 * signing test and the listing test open the keystore file again, one as a signing device and one
 * as raw bytes.
 */
package com.mimedex.security.pkcs_7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baltimore.jcrypto.provider.JCRYPTO;
import com.mimedex.apps.ivs.client.util.PFXUtils;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.ASN1Set;
import com.mimedex.asn1.BERInputStream;
import com.mimedex.asn1.DERConstructedSequence;
import com.mimedex.asn1.DEREncodedObject;
import com.mimedex.asn1.DERInputStream;
import com.mimedex.asn1.DERInteger;
import com.mimedex.asn1.DEROctetString;
import com.mimedex.asn1.DERTaggedObject;
import com.mimedex.asn1.nist.NISTObjectIdentifiers;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.AlgorithmIdentifier;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;
import com.mimedex.security.device.BaltPFXAnyJCEDevice;
import com.mimedex.security.pkcs_7.asn1.Attributes;
import com.mimedex.security.pkcs_7.asn1.ContentInfo;
import com.mimedex.security.pkcs_7.asn1.DigestedData;
import com.mimedex.security.pkcs_7.asn1.EncryptedContentInfo;
import com.mimedex.security.pkcs_7.asn1.EnvelopedData;
import com.mimedex.security.pkcs_7.asn1.IssuerAndSerialNumber;
import com.mimedex.security.pkcs_7.asn1.RecipientInfo;
import com.mimedex.security.pkcs_7.asn1.SignedAndEnvelopedData;
import com.mimedex.security.pkcs_7.asn1.SignerInfo;
import com.mimedex.security.util.ASN1Utils;
import com.mimedex.security.util.CDnameParser;
import com.mimedex.security.util.X509Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateASN1Test
{
    /**
     * A class rule keeps the folder for the whole class, so the keystore written before the first
     * test is still on disk for the device and listing tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The PKCS#12 file with the single alias "jan", opened again by the generator and PKCS#12
     * listing tests.
     */
    private static File keyStore;
    /**
     * The reference certificate, read back through the JDK and not through project code, so it can
     * judge the project's parsers.
     */
    private static X509Certificate cert;

    @BeforeClass
    public static void makeCertificate() throws Exception
    {
        keyStore = new File(tmp.getRoot(), "jan.p12");
        // certificates unencrypted, as the PKCS#12 listing needs them
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-genkeypair", "-keystore", keyStore.getPath(),
            "-storetype", "PKCS12", "-storepass", "secret", "-alias", "jan", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=Jan Novák, O=Banka, C=CZ", "-ext", "san=dns:banka.cz,email:jan@banka.cz",
            "-ext", "eku=clientAuth,emailProtection").redirectErrorStream(true).start();
        // The child's merged stdout and stderr are read to the end before waitFor, so a full pipe
        // cannot stall keytool; the text becomes the failure message if the exit code is not 0.
        String out = new String(readAll(p.getInputStream()), "UTF-8");
        assertEquals(out, 0, p.waitFor());
        // The JDK's own PKCS12 KeyStore loads the file, which keeps the code under test out of the
        // fixture.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore))
        {
            ks.load(in, "secret".toCharArray());
        }
        cert = (X509Certificate) ks.getCertificate("jan");
    }

    /**
     * Reads the stream to its end into one exactly sized array; for example, chunks of 4096 and
     * then 100 bytes give arrays of 4096 and then 4196 bytes.
     */
    private static byte[] readAll(InputStream in) throws Exception
    {
        byte[] all = new byte[0];
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
        {
            // copyOf lengthens the array with a zero tail, and the next step fills the last n
            // bytes with the chunk just read.
            all = Arrays.copyOf(all, all.length + n);
            System.arraycopy(buf, 0, all, all.length - n, n);
        }
        return all;
    }

    @Test
    public void certificateDecodesAndReencodesByteForByte() throws Exception
    {
        // The JDK's DER bytes are the reference encoding.
        byte[] der = cert.getEncoded();
        // Both the DER and the BER reader must give back the exact original bytes, so any change
        // in length form or element order from the encoders fails here.
        assertArrayEquals(der, new DERInputStream(new ByteArrayInputStream(der)).readObject().toDERBytes(0));
        assertArrayEquals(der, new BERInputStream(new ByteArrayInputStream(der)).readObject().toDERBytes());
    }

    @Test
    public void readsIssuerSerialAndExtensionsAsTheJdk() throws Exception
    {
        // The issuer and serial number built from the certificate must match the JDK's serial and
        // the issuer's encoded X.500 name.
        IssuerAndSerialNumber isn = DERUtils.getIssuerAndSN(cert);
        assertEquals(cert.getSerialNumber(), isn.getSerialNumber().getValue());
        assertArrayEquals(cert.getIssuerX500Principal().getEncoded(), isn.getIssuer().toDERBytes(0));
        // toString lists the issuer's RDNs from C down to CN, then "@" and the serial in decimal.
        assertEquals("C=CZ,O=Banka,CN=Jan Novák@" + cert.getSerialNumber(), isn.toString());

        // The extended key usage OIDs, which X509Utils gives as map keys, must be the same set the
        // JDK reports.
        assertEquals(new HashSet<String>(cert.getExtendedKeyUsage()), X509Utils.getExtKeyUsageIDs(cert).keySet());
        String email = null;
        // The JDK marks an rfc822Name, the email form of subjectAltName, with type 1.
        for (List<?> name : cert.getSubjectAlternativeNames())
            if (name.get(0).equals(1))
                email = (String) name.get(1);
        assertEquals("jan@banka.cz", email);
        assertEquals(email, X509Utils.getSubjectEmailAddress(cert));
        // keytool wrote no otherName alternative name, so null is expected.
        assertNull(X509Utils.getOtherName(cert));
        // The JDK returns the extension value still wrapped in its OCTET STRING; with a 20-octet
        // key id the bytes are 04 16 04 14 and then the id, so octets 4 to 23 are the id itself.
        byte[] ski = cert.getExtensionValue("2.5.29.14"); // OCTET STRING { OCTET STRING { 20 octets } }
        assertArrayEquals(Arrays.copyOfRange(ski, 4, 24), X509Utils.getSubjectKeyId(cert));
    }

    @Test
    public void anEmptyDistinguishedNameHasNoRDNs() throws Exception
    {
        // the subject of a certificate that names its holder in subjectAltName only
        assertNull(CDnameParser.getInstance().getRDNsFromDN("", "OU", CDnameParser.LDAPSTYLE));
        // An empty name yields null rather than an empty list, and two empty names compare as
        // equal.
        assertTrue(CDnameParser.getInstance().compareDnames("", "", false));
    }

    @Test
    public void issuerAndSerialNumberMatchesAcrossEncodings() throws Exception
    {
        // A round trip through DER must give an equal object with the same text.
        IssuerAndSerialNumber fromCert = DERUtils.getIssuerAndSN(cert);
        IssuerAndSerialNumber decoded = new IssuerAndSerialNumber(
            (ASN1Sequence) ASN1Utils.readASN1Object(fromCert.getDERObject().toDERBytes(0)));
        assertEquals(fromCert, decoded);
        assertEquals(fromCert.toString(), decoded.toString());

        // recipient infos are read from BER; the one with this issuer and serial number is found
        AlgorithmIdentifier rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);
        // The serial is one greater, so this recipient must be skipped although its issuer
        // matches.
        IssuerAndSerialNumber other = new IssuerAndSerialNumber(fromCert.getIssuer(),
            new DERInteger(cert.getSerialNumber().add(BigInteger.ONE)));
        Vector<Object> infos = new Vector<Object>();
        // Each RecipientInfo is encoded and read back as a generic ASN.1 object, which is how
        // findRecipient meets them in a parsed message.
        infos.add(ASN1Utils.readASN1Object(new RecipientInfo(other, rsa, new byte[] { 1 }).getDERObject().toDERBytes()));
        infos.add(ASN1Utils.readASN1Object(new RecipientInfo(fromCert, rsa, new byte[] { 2 }).getDERObject().toDERBytes()));
        assertArrayEquals(new byte[] { 2 }, DERUtils.findRecipient(infos.elements(), cert).getEncryptedKey());
        // and by index from an enveloped and a signed-and-enveloped message read back
        EnvelopedData env = new EnvelopedData(new EncryptedContentInfo(PKCSObjectIdentifiers.data,
            new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, null), new DEROctetString(new byte[] { 3 })));
        // Both messages share one encrypted content and each gets exactly one recipient, so index
        // 0 after decoding must be that recipient.
        SignedAndEnvelopedData sed = new SignedAndEnvelopedData(env.getEncryptedContentInfo());
        env.addRecipientInfo(new RecipientInfo(fromCert, rsa, new byte[] { 2 }));
        sed.addRecipientInfo(new RecipientInfo(fromCert, rsa, new byte[] { 2 }));
        assertArrayEquals(new byte[] { 2 }, new EnvelopedData((ASN1Sequence) ASN1Utils.readASN1Object(
            env.getDERObject().toDERBytes())).getRecipientInfo(0).getEncryptedKey());
        assertArrayEquals(new byte[] { 2 }, new SignedAndEnvelopedData((ASN1Sequence) ASN1Utils.readASN1Object(
            sed.getDERObject().toDERBytes())).getRecipientInfo(0).getEncryptedKey());

        // the signer's certificate is found among decoded ones and rebuilt from them
        Vector<Object> certs = new Vector<Object>();
        certs.add(ASN1Utils.readASN1Object(cert.getEncoded()));
        // findCertificate matches the decoded issuer and serial among raw ASN.1 objects and
        // rebuilds a certificate equal to the JDK's.
        assertEquals(cert, DERUtils.findCertificate(decoded, certs.elements(), null));
        // No certificate carries the increased serial, so nothing is found.
        assertNull(DERUtils.findCertificate(other, certs.elements(), null));
    }

    @Test
    public void signedAttributesReencodeAsTheSignedSetInTheirOrder() throws Exception
    {
        // The first round holds only messageDigest; the second adds contentType after it.
        // contentType's DER is shorter (30 18 against 30 23), so a decoder that sorted the set in
        // DER SET OF order would move it first and fail the order check.
        for (int n = 1; n <= 2; n++)
        {
            Attributes attrs = new Attributes();
            attrs.addAttribute(PKCSObjectIdentifiers.messageDigest, new DEROctetString(new byte[20]));
            if (n == 2)
                attrs.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, PKCSObjectIdentifiers.data);
            byte[] signed = attrs.getDERObject().toDERBytes(0);
            // a SignerInfo as PKCS7Generator writes it
            ASN1Sequence si = new DERConstructedSequence();
            si.addObject(new DERInteger(1));
            si.addObject(DERUtils.getIssuerAndSN(cert));
            si.addObject(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null));
            // DEREncodedObject puts the prepared attribute bytes in unchanged under tag [0].
            si.addObject(new DERTaggedObject(false, 0, new DEREncodedObject(signed)));
            si.addObject(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null));
            si.addObject(new DEROctetString(new byte[] { 9 }));

            SignerInfo info = new SignerInfo((ASN1Sequence) ASN1Utils.readASN1Object(si.toDERBytes()));
            // The signed attributes must re-encode as the very SET bytes that were prepared, since
            // a signature covers that exact encoding.
            assertArrayEquals(signed, info.getSignedAttrs().toDERBytes(0));
            ASN1Sequence first = (ASN1Sequence) ((ASN1Set) info.getSignedAttrs()).getObjectAt(0);
            assertEquals(PKCSObjectIdentifiers.messageDigest, first.getObjectAt(0));
            assertNotNull(DERUtils.getAttributeValue(info.getSignedAttrs(), PKCSObjectIdentifiers.messageDigest.getId()));
            assertEquals(DERUtils.getIssuerAndSN(cert), info.getIssuer());
            assertArrayEquals(new byte[] { 9 }, info.getSignature());
            // Absent unsigned attributes read as null.
            assertNull(info.getUnsignedAttrs());
        }
    }

    @Test
    public void generatorSignsAndDigestsWithSha256ByDefault() throws Exception
    {
        // as AppletUtils.initJCRYPTOProvider at applet start
        if (Security.getProvider("JCRYPTO") == null) Security.addProvider(new JCRYPTO());
        // The device takes its key and certificate from the keystore made at class start.
        BaltPFXAnyJCEDevice device = new BaltPFXAnyJCEDevice();
        device.setVaultInfo(keyStore.getPath(), "secret");
        PKCS7Generator generator = new PKCS7Generator(device);
        PKCS7Parser parser = new PKCS7Parser(device, "JCRYPTO");
        byte[] data = "hello".getBytes("UTF-8");

        // The message is signed and then verified at once; with no algorithm chosen, the reported
        // OID must be SHA-256 with RSA.
        PKCS7VerifRetStruct signed = parser.getVerifiedMessage(generator.getSignedMessage(data, false), false);
        assertArrayEquals(data, signed.getTBSData());
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), signed.getSigAlgorithmOID());
        byte[] digested = generator.getDigestedMessage(data, false);
        assertArrayEquals(data, parser.getDigestedData(digested, false).getTBSData());
        // The digested message is also decoded by hand, to read which digest algorithm it names.
        ContentInfo info = new ContentInfo((ASN1Sequence) ASN1Utils.readASN1Object(digested));
        assertEquals(NISTObjectIdentifiers.id_sha256.getId(),
            new DigestedData((ASN1Sequence) info.getContent()).getDigestAlgorithm().getObjectId().getId());
    }

    @Test
    public void pkcs12ListingReadsTheCertificate() throws Exception
    {
        // The listing gives raw DER bytes per certificate, and the single entry must be the
        // keystore's certificate.
        Vector<?> certs = PFXUtils.getPKCS12Certificates(Files.readAllBytes(keyStore.toPath()));
        assertEquals(1, certs.size());
        assertArrayEquals(cert.getEncoded(), (byte[]) certs.get(0));
    }
}
