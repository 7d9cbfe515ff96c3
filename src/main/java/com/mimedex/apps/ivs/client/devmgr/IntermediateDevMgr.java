package com.mimedex.apps.ivs.client.devmgr;

import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.asn1.pkcs.PKCSObjectIdentifiers;
import com.mimedex.security.devicemgr.DeviceManager;

import java.security.cert.X509Certificate;

/** DeviceManager is responsible for accessing crypto device and offering
 * ability to work with certificates. The subclasses of this abstract class
 * in fact implements functionality for accessing general crypto device.
 */

public abstract class IntermediateDevMgr extends DeviceManager
{
	/**
	 * Gets all user certificates (additional flag to apply filter)
	 */
	public abstract StructCertInfoList listCertificates(boolean applyFilter) throws Exception;

	/**
	 * Aplikuje filter na certifikat, ktory zmaze vsetky neplatne/nepotrebne (neextendKeyUsage) certifikaty
	 */
	protected boolean filter( StructCertInfo p_structCertInfo)
	{
		X509Certificate cert = p_structCertInfo.getBaseCertificate();

		// check if it's a selfsigned user certificate - Root CA
		boolean j_is_selfsigned;
		j_is_selfsigned = (cert.getSubjectDN().getName().equalsIgnoreCase(cert.getIssuerDN().getName()));

		// check if it's an intermediate CA
		boolean j_is_CA;
		try
		{
			j_is_CA = (cert.getBasicConstraints() != -1) && (cert.getBasicConstraints() <= Integer.MAX_VALUE);
		} catch (Exception e)
		{
			e.printStackTrace();
			// ignore
			return false;
		}

		// check if digital signature is enabled
		boolean[] j_keyUsage = cert.getKeyUsage();

		return ((j_keyUsage == null || j_keyUsage[0]) && !j_is_selfsigned && (!j_is_CA));
	}

	/**
	 * Prelozi algID kluca (vratenu kniznicou) na to, co presne potrebuje KeyGenerator-objekt
	 * Napr.: 1.2.840.113549.1.1.1 - RSA klucove algoritmy
	 */
	protected String translateAlgID(String szKeyAlgorithmID) throws Exception
	{
		if (szKeyAlgorithmID.equals("RSA") || szKeyAlgorithmID.equals(PKCSObjectIdentifiers.rsaEncryption))
			return "RSA";
		else
		{
			throw new Exception("Unsupported algorithm: " + szKeyAlgorithmID);
		}// else
	}// translateAlgID

	/**
	 * Closes the driver
	 */
	public abstract void close() throws Exception;
}
