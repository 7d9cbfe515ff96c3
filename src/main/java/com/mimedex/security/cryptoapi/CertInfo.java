/*
 * Holds one certificate's raw bytes together with where it was found: either a provider name, or a
 * container plus a reader index or reader name. Each constructor fills only its own location
 * fields and leaves the rest null. The parsed X509Certificate is a separate field set only through
 * its setter. toString prints whichever of these are present.
 */
package com.mimedex.security.cryptoapi;

import java.security.cert.X509Certificate;

public class CertInfo
{
    
    private byte[] certBytes = null;
    private String provider = null;
    private X509Certificate certificate = null;
    
    private String container = null;
    private String readerName = null;
    
    /**
     * Defaults to 0 when a constructor without a reader index is used, so toString then prints
     * "ReaderIndex ==> 0".
     */
    private int readerIndex;
    
    public CertInfo ()
    {
    }
    
    public CertInfo (byte[] certBytes, String szProvider)
    {
        this.setCertBytes(certBytes);
        this.setProvider(szProvider);
    }

    public CertInfo (String szContainer, byte[] certBytes, int nReaderIndex)
    {
        this.setCertBytes(certBytes);
        this.setContainer(szContainer);
        this.setReaderIndex(nReaderIndex);
    }

    public CertInfo (String szContainer, byte[] certBytes, String readerName)
    {
        this.setCertBytes(certBytes);
        this.setContainer(szContainer);
        this.setReaderName(readerName);
    }



    public byte[] getCertBytes() {
        return certBytes;
    }

    public void setCertBytes(byte[] certBytes) {
        this.certBytes = certBytes;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * No constructor fills this field, and nothing here parses certBytes into it, so callers must
     * set it themselves to keep it consistent with the bytes.
     */
    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getContainer() {
        return container;
    }

    public void setReaderIndex(int readerIndex) {
        this.readerIndex = readerIndex;
    }

    public int getReaderIndex() {
        return readerIndex;
    }

    public void setReaderName(String readerName) {
        this.readerName = readerName;
    }

    public String getReaderName() {
        return readerName;
    }
    
    
    /**
     * Null string fields and a null certificate are skipped, the reader index is always printed,
     * and the bytes are only reported as present. For example, new CertInfo(bytes, "P") gives the
     * header, "Provider ==> P", "ReaderIndex ==> 0", "Cert bytes NOT null" and the footer.
     */
    public String toString () {
        StringBuffer buffer = new StringBuffer ();
        buffer .append ("CertInfo ==>\n");
        if (provider != null) {
            buffer .append ("Provider ==> " + provider + "\n");
        }
        if (container != null) {
            buffer .append ("Container ==> " + container + "\n");
        }
        if (readerName != null) {
            buffer .append ("ReaderName ==> " + readerName + "\n");
        }
        buffer .append ("ReaderIndex ==> " + readerIndex + "\n");
        if (certificate != null) {
            // Only the subject name is shown, taken from the parsed certificate rather than from
            // certBytes.
            buffer .append ("Certificate not null, Dname: ==> " + 
                certificate.getSubjectDN().getName() + "\n");
        }
        if (certBytes != null) {
            buffer .append ("Cert bytes NOT null\n");
        }
        buffer .append ("<== CertInfo\n");
        
        return buffer .toString();
    }
    
    
}
