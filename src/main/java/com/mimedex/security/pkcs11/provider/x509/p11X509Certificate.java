package com.mimedex.security.pkcs11.provider.x509;

import com.mimedex.security.pkcs11.templates.ckCertificateTemplate;
import com.mimedex.security.pkcs11.templates.ckX509CertificateTemplate;

/**
 * helperclass to facilitate use of X509 certificates.
 */
public class p11X509Certificate
{
	private ckX509CertificateTemplate attributes = null;
	private String label = null;
	private byte[] id = null;
	private byte[] der_subject = null;
	private byte[] der_issuer = null;
	private byte[] der_serialnumber = null;
	private byte[] ber_cer = null;
	/**
	 * Constructor object.
	 * @param certificate a <x>ckCertificateTemplate</x>
	 * @exception <x>ClassCastException</x>
	 */
	public p11X509Certificate(ckCertificateTemplate certificate)
	{
		if (certificate instanceof ckX509CertificateTemplate) {
			
			attributes = (ckX509CertificateTemplate)certificate;
			
			ber_cer = attributes.getValue();
			der_issuer = attributes.getIssuer();
			der_subject = attributes.getSubject();
			der_serialnumber = attributes.getSerialNumber();
			id = attributes.getID();
			label = attributes.getLabel();
		}
		else 
		{
			throw new ClassCastException("ckTemplate does not contain certificate information");
		}
	}
	/**
	 * returns the complete ber encoded certificate
	 * @return byte[]
	 */
	public byte[] getEncoded()
	{
		return ber_cer;
	}
	/**
	 * returns the ID of the certificate.
	 * @return byte[]
	 */
	public byte[] getID()
	{
		return id;
	}
	/**
	 * returns der encoded Issuer of the certificate.
	 * @return byte[]
	 */
	public byte[] getIssuer()
	{
		return der_issuer;
	}
	/**
	 * returns the clear label
	 * @return java.lang.String
	 */
	public java.lang.String getLabel()
	{
		return label;
	}
	/**
	 * returns der encoded serialnumber of the certificate.
	 * @return byte[]
	 */
	public byte[] getSerialNumber()
	{
		return der_serialnumber;
	}
	/**
	 * returns der encoded subject of the certificate
	 * @return byte[]
	 */
	public byte[] getSubject()
	{
		return der_subject;
	}
	/**
	 * overridden toString method
	 * @return java.lang.String
	 */
	public java.lang.String toString()
	{
		return new StringBuffer("[X509 Certificate \n").append("Label     = ").append(label).append("\n]").toString();
	}
}
