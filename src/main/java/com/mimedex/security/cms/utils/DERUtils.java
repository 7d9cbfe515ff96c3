package com.mimedex.security.cms.utils;

import com.mimedex.asn1.nist.NISTObjectIdentifiers;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.asn1.x509.X509ObjectIdentifiers;

public class DERUtils {

    private static final String[] DIGEST_OIDS = {
        PKCSObjectIdentifiers.md2.getId(), PKCSObjectIdentifiers.md5.getId(),
        X509ObjectIdentifiers.id_SHA1.getId(), X509ObjectIdentifiers.ripemd160.getId(),
        NISTObjectIdentifiers.id_sha256.getId(), NISTObjectIdentifiers.id_sha384.getId(),
        NISTObjectIdentifiers.id_sha512.getId() };

    private static final int[] DIGEST_LENGTHS = { 16, 16, 20, 20, 32, 48, 64 };

    /**
     * @return <code>true</code> if <code>digest</code> has the length of a digest
     *  made by the algorithm <code>digestAlgOid</code>, <code>false</code> if not
     *  or if the algorithm is unknown.
     */
    public static boolean matchDigestLength(String digestAlgOid, byte[] digest) {
        for (int i = 0; i < DIGEST_OIDS.length; i++) {
            if (DIGEST_OIDS[i].equals(digestAlgOid)) {
                return digest.length == DIGEST_LENGTHS[i];
            }
        }
        return false;
    }
}
