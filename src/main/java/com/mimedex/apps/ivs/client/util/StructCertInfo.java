/*
 * Holds display and lookup data for one certificate: subject common name, issuer, serial number,
 * key usage text, expiry text, private key info, provider name, container and reader index. It can
 * also carry the X509Certificate itself. The data is filled either from plain strings or from a
 * certificate, whose values are derived through CDnameParser and PKIMgrUtils. storeToString and
 * recallFromString round-trip the whole object through Java serialization in a String. The
 * ISO-8859-1 charset maps each byte to one char, and recallFromString refuses every class outside
 * a short allowlist.
 */
package com.mimedex.apps.ivs.client.util;

import com.mimedex.apps.ivs.client.manager.PKIMgrUtils;
import com.mimedex.security.util.Base64Coder;
import com.mimedex.security.util.CDnameParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

public class StructCertInfo implements Serializable
{
    public StructCertInfo()
    {
    }

    public StructCertInfo(String szCN, String szIssuerName, String szSN, String szKeyUsage, String szPrivKS)
    {
        setCommonName(szCN);
        setIssuerName(szIssuerName);
        setSerialNumber(szSN);
        setKeyUsage(szKeyUsage);
        setPKInfo(szPrivKS);
    }

    public StructCertInfo(X509Certificate x509cert, String szPrivKS)
    {
        try
        {
            // Extracts the CN from the subject DN; if the parser throws, the full subject DN
            // string is used as the common name instead.
            setCommonName(CDnameParser.getInstance().getCNfromDN(x509cert.getSubjectDN().getName()));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            setCommonName(x509cert.getSubjectDN().getName());
        }
        setIssuerName(x509cert.getIssuerDN().getName());
        setSerialNumber(x509cert.getSerialNumber().toString());
        // getKeyUsage yields null for a certificate without the key usage extension, and that null
        // is passed on as is.
        setKeyUsage(PKIMgrUtils.keyUsage2String(x509cert.getKeyUsage()));
        // Besides storing the certificate this also fills the expiry text; the string-only
        // constructor never calls it, so there getNotAfter stays empty.
        setBaseCertificate(x509cert);
        setPKInfo(szPrivKS);
    }

    public void setCommonName(String szCN)
    {
        m_CommonName = szCN;
    }

    public String getCommonName()
    {
        return m_CommonName;
    }

    public void setSerialNumber(String szSN)
    {
        m_SerialNumber = szSN;
    }

    public String getSerialNumber()
    {
        return m_SerialNumber;
    }

    public void setKeyUsage(String szKeyUsage)
    {
        m_KeyUsage = szKeyUsage;
    }

    public String getKeyUsage()
    {
        return m_KeyUsage;
    }

    public void setIssuerName(String szIN)
    {
        m_IssuerName = szIN;
    }

    public String getIssuerName()
    {
        return m_IssuerName;
    }

    public void setNotAfter(String szNA)
    {
        m_NotAfter = szNA;
    }

    public String getNotAfter()
    {
        return m_NotAfter;
    }

    public void setBaseCertificate(X509Certificate baseCert)
    {
        this.baseCert = baseCert;
        // Passing null clears the certificate but leaves any earlier expiry text in place.
        if(baseCert != null)
            setNotAfter(formatter.format(baseCert.getNotAfter()));
    }

    public X509Certificate getBaseCertificate()
    {
        return baseCert;
    }

    public String getBaseCertificateBytes()
    {
    	String base64String =null;
    	try
        {
    		// With no base certificate set, this throws NullPointerException, which is caught, so
    		// the method then returns null; encoding failures return null the same way after
    		// printing the stack trace.
    		byte[] unCoded = baseCert.getEncoded(); 
    	    // Base64 output is pure ASCII, so building the String with ASCII loses nothing.
    	    base64String = new String(Base64Coder.encode(unCoded),"ASCII");
       		return base64String;		
         }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
   	}

    public void setPKInfo(String szPrivKS)
    {
        m_PKInfo = szPrivKS;
    }

    public String getPKInfo()
    {
        return m_PKInfo;
    }
    
    public void setContainer(String container){
        this.container=container;
    }
    
    public String getContainer(){
        return container;
    }

    public void setProviderName(String szProvName)
    {
        this.szProviderName = szProvName;
    }

    public String getProviderName()
    {
        return szProviderName;
    }

    public void setReaderIndex(int readerIndex)
    {
        this.readerIndex = readerIndex;
    }

    public int getReaderIndex()
    {
        return readerIndex;
    }

    public String storeToString()
        throws IOException
    {
        String szResult = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oOut = new ObjectOutputStream(bout);
        // The base certificate is serialized too, and an X509Certificate writes itself as a
        // CertificateRep holding a type name and encoded bytes, which is why recallFromString
        // admits that class and byte arrays.
        oOut.writeObject(this);
        // single-byte charset so the binary stream survives the round trip
        szResult = bout.toString("ISO-8859-1");
        bout.close();
        return szResult;
    }

    public static StructCertInfo recallFromString(String szInfo)
        throws IOException, ClassNotFoundException
    {
        StructCertInfo result = null;
        // Must use the same ISO-8859-1 charset as storeToString, since any other charset could
        // alter bytes above 0x7F and break the stream.
        ByteArrayInputStream bin = new ByteArrayInputStream(szInfo.getBytes("ISO-8859-1"));
        ObjectInputStream oIn = new ObjectInputStream(bin)
        {
            protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                // Allowlist check: any class other than this one, the certificate replacement form
                // and byte array throws InvalidClassException before it is loaded.
                if (!StructCertInfo.class.getName().equals(name)
                        && !"java.security.cert.Certificate$CertificateRep".equals(name)
                        && !"[B".equals(name))
                    throw new InvalidClassException(name, "unexpected class in certificate info");
                return super.resolveClass(desc);
            }

            protected Class resolveProxyClass(String[] interfaces)
                throws IOException, ClassNotFoundException
            {
                // Dynamic proxy classes are refused in every case.
                throw new InvalidClassException("proxy", "unexpected class in certificate info");
            }
        };
        result = (StructCertInfo)oIn.readObject();
        oIn.close();
        return result;
    }

    /**
     * Omits expiry, provider, container, reader index and the certificate itself.
     */
    public String toString()
    {
        final String TERMINATE = "\n";
        StringBuffer result = new StringBuffer();

        result.append("StructCertInfo ->").append(TERMINATE);
        result.append("Common name: ").append(getCommonName()).append(TERMINATE);
        result.append("Issuer name: ").append(getIssuerName()).append(TERMINATE);
        result.append("Serial number: ").append(getSerialNumber()).append(TERMINATE);
        result.append("KeyUsage: ").append(getKeyUsage()).append(TERMINATE);
        result.append("Private key info: ").append(getPKInfo()).append(TERMINATE);
        result.append("<- StructCertInfo").append(TERMINATE);
        return result.toString();
    }

    private X509Certificate baseCert =null;
    private String m_CommonName = "";
    private String m_SerialNumber = "";
    private String m_IssuerName = "";
    private String m_KeyUsage = "";
    private String m_NotAfter = "";
    private String m_PKInfo = "";
    private String szProviderName = "";
    private String container = "";
    private int readerIndex = -1;
    /**
     * Shared by all instances as a single static field and is not part of the serialized state.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm");

    //version for serialization
    static final long serialVersionUID = 1L;
}
