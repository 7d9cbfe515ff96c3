/*
 * Tests the PKCS#12 device manager against a real file that openssl makes in a temporary folder.
 * open takes the folder that holds the file, and listCertificates returns one entry per
 * certificate, leaving out the CA when asked to filter. A second case rebuilds the file so the CA
 * certificate bag carries no attributes, and checks that the listing still finds both
 * certificates. The last case sorts entries that hold only a common name.
 */
package com.mimedex.apps.ivs.client.devmgr;

import static org.junit.Assert.assertEquals;

import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.security.device.Pkcs12Fixture;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Listing the certificates of the PKCS#12 files in a folder, as PKIManager.listPKCS12Certificates does.
 */
public class PKCS12DeviceMgrTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheCertificatesOfTheFilesInAFolderAndFiltersOutTheCA() throws Exception
    {
        // The fixture writes certs/user.p12 under the temporary root, so getParent is the certs
        // folder, and this file is the only one in it.
        File p12 = Pkcs12Fixture.make(tmp.getRoot(), "secret");
        PKCS12DeviceMgr manager = new PKCS12DeviceMgr();
        manager.open(p12.getParent(), false);

        // Unfiltered, both the user certificate and the CA certificate appear; passing true drops
        // the CA and keeps the user.
        assertEquals(2, manager.listCertificates(false).size());
        StructCertInfoList filtered = manager.listCertificates(true);
        assertEquals(1, filtered.size());
        assertEquals("Test User", filtered.get(0).getCommonName());
        // The fixture gives the user the key usages digitalSignature and nonRepudiation, the first
        // two bits, so the usage string starts with "11".
        assertEquals("11", filtered.get(0).getKeyUsage().substring(0, 2));
        // Each entry records the absolute path of the file it came from.
        assertEquals(p12.getAbsolutePath(), filtered.get(0).getPKInfo());
    }

    @Test
    public void listsAFileWhoseCACertificateBagHasNoAttributes() throws Exception
    {
        File p12 = Pkcs12Fixture.make(tmp.getRoot(), "secret");
        // Exports over certs/user.p12 again, this time without -caname, so the CA certificate bag
        // is written with no attributes.
        Pkcs12Fixture.run(tmp.getRoot(), "openssl", "pkcs12", "-export", "-certpbe", "NONE", "-keypbe", "PBE-SHA1-3DES", "-macalg", "sha1",
            "-inkey", "user.key", "-in", "user.pem", "-certfile", "ca.pem", "-out", "certs/user.p12", "-passout", "pass:secret");
        PKCS12DeviceMgr manager = new PKCS12DeviceMgr();
        manager.open(p12.getParent(), false);
        assertEquals(2, manager.listCertificates(false).size());
    }

    @Test
    public void sortsEntriesWithoutACertificateByName()
    {
        StructCertInfoList list = new StructCertInfoList();
        String[] names = { "bob", "Alice" };
        for (int i = 0; i < names.length; i++)
        {
            StructCertInfo info = new StructCertInfo();
            info.setCommonName(names[i]);
            list.add(info);
        }
        // No entry has a certificate, so the order comes from the common names alone, and "Alice"
        // must come first.
        list.sort();
        assertEquals("Alice", list.get(0).getCommonName());
    }
}
