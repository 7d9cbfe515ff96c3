/*
 * Checks the ASN.1 classes byte for byte, using a SHA-1 DigestInfo, a ContentInfo, an
 * EncryptedContentInfo, an oversized length, object identifiers and integers. toDERBytes(1) gives
 * BER forms with indefinite lengths and segmented octet strings, and toDERBytes(0) gives
 * definite-length DER. The read helper parses with BERInputStream when its flag is set and with
 * DERInputStream otherwise. Each case writes, reads back and compares exact hex, so both
 * directions stay pinned.
 */
package com.mimedex.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.AlgorithmIdentifier;
import com.mimedex.asn1.x509.DigestInfo;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;
import com.mimedex.security.cms.utils.DERUtils;
import com.mimedex.security.pkcs_7.asn1.ContentInfo;
import com.mimedex.security.pkcs_7.asn1.EncryptedContentInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ASN1EncodingTest
{
    /**
     * Masking with 0xff turns a byte such as -1 into 255, so it prints as "ff" and not as a
     * sign-extended value.
     */
    private static String hex(byte[] b)
    {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private static DERObject read(byte[] b, boolean ber) throws IOException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(b);
        // Parses a single object; only the BER reader accepts indefinite lengths, and the
        // rejection case below relies on that.
        return (ber ? new BERInputStream(in) : new DERInputStream(in)).readObject();
    }

    @Test
    public void sha1DigestInfoHasTheStandardEncodingAndReadsBack() throws Exception
    {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest("abc".getBytes("ASCII"));
        // built as PKCS11Device.digestToDigestInfoBytes builds it, read before close
        DERConstructedSequence seq = new DERConstructedSequence();
        seq.addObject(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null));
        seq.addObject(new DEROctetString(digest));
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        new DEROutputStream(bOut).writeObject(seq);
        byte[] info = bOut.toByteArray();
        // Worked: the content length 0x21 = 33 is the 11-octet AlgorithmIdentifier (30 09, then
        // the 7-octet OID TLV and the 2-octet NULL) plus the 22-octet OCTET STRING that holds the
        // 20-octet digest.
        assertEquals("3021300906052b0e03021a05000414" + hex(digest), hex(info));

        // read as PKIManager.signDigest reads it
        DigestInfo di = DigestInfo.getInstance(ASN1Sequence.getInstance(read(info, false)));
        assertEquals("1.3.14.3.2.26", di.getAlgorithmId().getObjectId().getId());
        assertArrayEquals(digest, di.getDigest());
        assertTrue(DERUtils.matchDigestLength(di.getAlgorithmId().getObjectId().getId(), digest));
        // The same 20 octets do not fit the SHA-256 identifier, so the check ties the digest
        // length to the algorithm.
        assertTrue(!DERUtils.matchDigestLength("2.16.840.1.101.3.4.2.1", digest));
    }

    @Test
    public void berFormsAreWrittenOnlyOnABerStreamAndReadBackExactly() throws Exception
    {
        byte[] data = new byte[2500];
        new Random(1).nextBytes(data);
        ContentInfo ci = new ContentInfo(PKCSObjectIdentifiers.data, new BERConstructedOctetString(data));

        // With argument 1 the output uses indefinite lengths and 1000-octet segments, as the
        // asserted prefix shows.
        byte[] ber = ci.getDERObject().toDERBytes(1);
        String h = hex(ber);
        assertTrue(h, h.startsWith("308006092a864886f70d010701a0802480048203e8"));
        assertTrue(h.endsWith("000000000000"));
        // Worked: 2 for 30 80, 11 for the OID TLV, 2 for a0 80 and 2 for 24 80. The 2500 octets
        // are cut into 1000, 1000 and 500, each behind a 4-octet 04 82 header (1004, 1004 and
        // 504). Six zero octets close the three indefinite lengths, for a total of 2535.
        assertEquals(2 + 11 + 2 + 2 + 2 * 1004 + 504 + 6, ber.length);
        DERObject fromBer = read(ber, true);
        // The BER reader keeps the segment boundaries, so writing what it read with argument 1
        // gives the same octets.
        assertArrayEquals(ber, fromBer.toDERBytes(1));

        byte[] der = ci.getDERObject().toDERBytes(0);
        // Worked: 0x09d7 = 2519 is 11 octets of OID plus 4 + 2504 for the [0] wrapper; 0x09c8 =
        // 2504 is the 4-octet header plus one primitive OCTET STRING of 0x09c4 = 2500 octets.
        assertTrue(hex(der).startsWith("308209d706092a864886f70d010701a08209c8048209c4"));
        // The object read from BER writes the same DER as the original, so the segments are joined
        // into one string.
        assertArrayEquals(der, fromBer.toDERBytes(0));
        ContentInfo back = new ContentInfo((ASN1Sequence) read(der, false));
        assertArrayEquals(data, ((ASN1OctetString) back.getContent()).getOctets());
        // An object read from DER writes back unchanged even with argument 1.
        assertArrayEquals(der, read(der, true).toDERBytes(1));

        // a DER tagged object writes its BER content in DER on any stream
        assertEquals("a08209db" + hex(der), hex(new DERTaggedObject(0, ci).toDERBytes(1)));
        try
        {
            // DERInputStream must reject the indefinite length with an IOException.
            read(ber, false);
            fail("DERInputStream accepted an indefinite length");
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void encryptedContentInSegmentsIsReadWhole() throws Exception
    {
        byte[] data = new byte[2100];
        new Random(2).nextBytes(data);
        byte[] iv = { 1, 2, 3, 4, 5, 6, 7, 8 };
        EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.data,
            new AlgorithmIdentifier(PKCSObjectIdentifiers.des_EDE3_CBC, new DEROctetString(iv)),
            new BERConstructedOctetString(data));

        byte[] ber = eci.getDERObject().toDERBytes(1);
        // In BER the [0] encrypted content is constructed with an indefinite length (a0 80) and
        // opens with a 1000-octet segment (04 82 03 e8).
        assertTrue(hex(ber).contains("a080048203e8" + hex(Arrays.copyOf(data, 4))));
        EncryptedContentInfo read = new EncryptedContentInfo((ASN1Sequence) read(ber, true));
        assertArrayEquals(data, read.getEncryptedContent().getOctets());
        // Writing what was read gives the BER bytes back exactly.
        assertArrayEquals(ber, read.getDERObject().toDERBytes(1));

        byte[] der = eci.getDERObject().toDERBytes(0);
        // In DER the same content is one primitive [0] of 0x0834 = 2100 octets, so the constructor
        // must accept both forms.
        assertTrue(hex(der).contains("80820834" + hex(Arrays.copyOf(data, 4))));
        read = new EncryptedContentInfo((ASN1Sequence) read(der, false));
        assertArrayEquals(data, read.getEncryptedContent().getOctets());
        // The IV comes back as the OCTET STRING parameter of the algorithm.
        assertArrayEquals(iv, ((ASN1OctetString) read.getContentEncryptionAlgorithm().getParameters()).getOctets());
    }

    @Test
    public void aLengthBeyondTheEndOfTheStreamEndsTheReadWithAnEOFException() throws Exception
    {
        // Only EOFException is caught, so any other IOException fails the test.
        try
        {
            // an OCTET STRING whose length says 2^31 - 1 octets, three of them at hand
            read(new byte[] { 4, (byte) 0x84, 0x7f, -1, -1, -1, 1, 2, 3 }, false);
            fail("read past the end of the stream");
        }
        catch (EOFException expected)
        {
        }
    }

    @Test
    public void objectIdentifiersAndIntegersKeepTheirValues() throws Exception
    {
        // Worked: the first two arcs join as 40 × 1 + 2 = 42 = 0x2a. 840 takes two base-128 digits
        // (0x86 0x48) and 113549 takes three (0x86 0xf7 0x0d); the high bit marks every digit
        // except the last.
        assertEquals("06062a864886f70d", hex(new DERObjectIdentifier("1.2.840.113549").toDERBytes(0)));
        // Under arc 2 the second arc may exceed 39: 2 × 40 + 999 = 1079 = 8 × 128 + 55, written as
        // 0x88 0x37 and followed by 0x01.
        assertEquals("0603883701", hex(new DERObjectIdentifier("2.999.1").toDERBytes(0)));
        // Each identifier must keep its dotted form, its equality and its hash code across a write
        // and a BER read.
        for (String id : new String[] { "2.999.1", PKCSObjectIdentifiers.idea_XEX3_CBC.getId() })
        {
            DERObjectIdentifier oid = new DERObjectIdentifier(id);
            DERObject back = read(oid.toDERBytes(), true);
            assertEquals(id, ((DERObjectIdentifier) back).getId());
            assertEquals(oid, back);
            assertEquals(oid.hashCode(), back.hashCode());
        }
        // 128 takes two octets because 0x80 alone would read as -128; -1 is the single octet 0xff.
        assertEquals("02020080", hex(new DERInteger(128).toDERBytes(0)));
        assertEquals("0201ff", hex(new DERInteger(-1).toDERBytes(0)));
        BigInteger big = BigInteger.ONE.shiftLeft(159);
        // 2^159 sets the top bit of a 160-bit value, so its encoding needs a leading zero octet;
        // both equals and getValue must hold after the read.
        assertEquals(new DERInteger(big), read(new DERInteger(big).toDERBytes(0), false));
        assertEquals(big, ((DERInteger) read(new DERInteger(big).toDERBytes(0), false)).getValue());
    }
}
