package com.mimedex.security.pkcs_7;

import com.mimedex.asn1.DEREncodable;
import com.mimedex.security.pkcs_7.asn1.CertificateSet;

import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 *  This class provides nice structure for returning data produced
 *  by PKCS7Parser, stuctures the data and provides nice interface.
 */

public class PKCS7VerifRetStruct 
{
	/**
	 * constructor for tbsData
	 * @param tbsData data that was retuned
	 * @param digAlgOID OID of algorithm used to compute the digest
	 */
	public PKCS7VerifRetStruct(byte[] tbsData, String digAlgOID)
	{
		this(null, tbsData, null, null, null, digAlgOID);
	}	

	/**
	 * constructor for client certificate and tbs data
	 * @param clientCert verified client certificate
	 * @param tbsData data that was retuned
	 * @param certChain certification chain for sig. Certificate, if present
	 * @param sigAlgOID OID of algorithm used to compute the signature
	 */
	public PKCS7VerifRetStruct(X509Certificate clientCert, byte[] tbsData, CertificateSet certChain, String sigAlgOID)	
	{
		this(clientCert, tbsData, null, null, certChain, sigAlgOID);
	}
	
	/**
	 * constructor for client certificate, tbs data + signed attributes
	 * @param clientCert verified client certificate
	 * @param tbsData data that was retuned
	 * @param signedAttrs authenticated attributes
	 * @param certChain verification chain for the certificate, if present..
	 * @param sigAlgOID OID of algorithm used to compute the signature
	 */
	public PKCS7VerifRetStruct(X509Certificate clientCert, byte[] tbsData, Object signedAttrs, CertificateSet certChain, String sigAlgOID)	
	{
		this(clientCert, tbsData, signedAttrs, null, certChain, sigAlgOID);
	}	
	
	/**
	 * constructor for client certificate and tbs data
	 * @param clientCert verified client certificate
	 * @param tbsData data that was retuned
	 * @param signedAttrs authenticated attributes (after having been read from input stream)
	 * @param unsignedAttrs unauthenticated attributes after having been read from input stream)
	 * @param certChain verification chain for the certificate, if present
	 * @param sigAlgOID OID of algorithm used to compute the signature
	 */
	public PKCS7VerifRetStruct(X509Certificate clientCert, byte[] tbsData, 
			Object signedAttrs, Object unsignedAttrs, CertificateSet certChain, String sigAlgOID)	
	{
		m_clientCert=clientCert;
		m_tbsData=tbsData;
		m_SignedAttrs=signedAttrs;
		m_UnsignedAttrs=unsignedAttrs;
		m_CertChain=certChain;
		m_SigAlgorithmOID=sigAlgOID;
	}	
	
	/**constructor when only certificate chain is available/sent over...*/
	public PKCS7VerifRetStruct(CertificateSet certChain)
	{
		this(null, null, certChain, (String)null);
	}
	
	/**Method returns the client certificate - the one that has been presented in the tbsData
	 * structure. BUT this is the correct one only in case that you provided asymmetric crypto device
	 * to the PKCS7Parser and incase that supplied data contained signing certificate...
	 */
	public X509Certificate getSignCert() {return(m_clientCert);}

	/**
	 * method returns the X509Certificate[] array of all the certificates, whose data
	 * were presented in the message as CertificateSet
	 * @throws Exception in case of decoding errors
	 * @return the actual X509Certificate[] or null if there was none in the message
	 * @param certFactoryProvider provider identifier for X509 certificate factory
	 */
	public X509Certificate[] buildAndGetCertChain(String certFactoryProvider) throws Exception
	{		
		X509Certificate[] result=null;
		if(m_CertChain!=null)
		{
			result = new X509Certificate[m_CertChain.getSize()];
			Enumeration e = m_CertChain.getDERCertificates();
			int i=0;
			while(e.hasMoreElements())
				result[i++]=DERUtils.buildX509Certificate((DEREncodable)e.nextElement(),certFactoryProvider);
		}
		return(result);		
	}

	/**
	 * method returns the tbs data that has been passed to PKCS7Parser or the tbs data contained within the envelope
	 * @return the tbsData if there are any. Careful, data are not cloned !
	 */
	public byte[] getTBSData() {return(m_tbsData);}
	
	/**
	 * method returns the signed attributes contained within the pkcs7 packet...
	 * For now it is left to be of type Object but it is given by believe that user will make sense of that and cast it to predefined type
	 * @return the signed attributes, or null if there are none
	 */
	public Object getSignedAttributes() {return(m_SignedAttrs);}
	
	/**
	 * method returns the unsigned attributes contained within the pkcs7 packet
	 * @return the unsigned attributes, or null if there are none
	 */
	public Object getUnsignedAttributes() {return(m_UnsignedAttrs);}
	
	/**
	 *  Method returns the OID of the signature algorithm used...
	 */
	public String getSigAlgorithmOID() {return(m_SigAlgorithmOID);}
	
	/**
	 * toString method
	 * @return cute and well readable representation of this instance
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer = buffer.append("PKCS7RetStruct: ==> \n");
		if (m_clientCert != null)
			buffer = buffer.append("client cert DN: ").append(m_clientCert.getSubjectDN()).append('\n');
		buffer = buffer.append("TBS data: binary data buffer, not displayed").append('\n');
		buffer = buffer.append("<==");
		return buffer.toString();
	}

	final private X509Certificate m_clientCert;
	final private CertificateSet m_CertChain; //holds the CertificateSet from which client Certificate might be extracted...
	final private byte[] m_tbsData;
	final private Object m_SignedAttrs;
	final private Object m_UnsignedAttrs;
	final private String m_SigAlgorithmOID;
}
