/*
 * Creates certificate objects through a session's native Cryptoki interface and wraps each
 * resulting object handle in a Java class chosen by certificate type; create passes the template
 * to CreateObject, then hands the type and handle to instantiateCertificate.
 */
package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.objects.ckCertificate;
import com.mimedex.security.pkcs11.objects.ckX509Cert;
import com.mimedex.security.pkcs11.templates.ckCertificateTemplate;

import java.io.Serializable;

public class ckCertGenerator implements Serializable
{
	private ckSession m_session;
	private NativeCryptoki m_ck;

	public ckCertGenerator(ckSession session)
	{
		m_session = session;
		m_ck = session.getNativeCryptoki();
	}

	public ckCertificate create(ckCertificateTemplate certificateTemplate) throws ckException
	{
		int certificateHandle = m_ck.CreateObject(m_session, certificateTemplate);
		// The type is read from the same template that was passed to CreateObject.
		return instantiateCertificate(certificateTemplate.getCertificateType(), certificateHandle);
	}

	public ckCertificate instantiateCertificate(int certificateType, int certificateHandle) throws ckException
	{
		switch (certificateType)
		{
			// X.509 certificate type
			case ckCertificateType.CKC_X_509:
				return new ckX509Cert(m_session, certificateHandle);

			// Only X.509 is supported; any other type throws ckException.
			default:
				throw new ckException("Unable to instantiate a certificate.");
		}
	}
}
