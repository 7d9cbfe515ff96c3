/*
 * Wraps a CAPIDevMgr, built with the askMSPerm flag, behind the IntermediateDevMgr interface;
 * open, close and the raw certificate listing pass straight through to it.
 * listCertificates(boolean) turns each registered CertInfo into a StructCertInfo with the subject
 * CN, issuer DN, serial, formatted expiry, key-usage bit string, container, reader index, provider
 * and a software or hardware source label. It can then drop entries that the inherited filter
 * rejects, and it sorts what remains. open replaces a device-not-installed error with a localized
 * message.
 */
package com.mimedex.apps.ivs.client.devmgr;

import com.mimedex.apps.ivs.client.resource.PKIManagerResource;
import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.security.cryptoapi.CertInfo;
import com.mimedex.security.cryptoapi.CertInfoList;
import com.mimedex.security.devicemgr.CAPIDevMgr;
import com.mimedex.security.devicemgr.DevMgrException;
import com.mimedex.security.util.CDnameParser;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CAPIDeviceMgr extends IntermediateDevMgr
{
	protected CAPIDevMgr capiDevMgr = null;
	private static PKIManagerResource resource = PKIManagerResource.getInstance();

	public static final String CSP_CRYPTO_PLUS = "CryptoPlus";

	public CAPIDeviceMgr(boolean askMSPerm)
	{
		capiDevMgr = new CAPIDevMgr(askMSPerm);
	}

	public void open() throws Exception
	{
		try
		{
			capiDevMgr.open();
			System.out.println(getAppLogHeader() + " Logged in ok");
		}
		catch (DevMgrException e)
		{
			e.printStackTrace();
			// The stack trace is printed for every failure; only E_DEVICE_NOT_INSTALLED is
			// replaced, and any other code rethrows the original DevMgrException.
			switch(e.getErrorCode())
			{
				case CAPIDevMgr.E_DEVICE_NOT_INSTALLED:
					throw new Exception(resource.getString("applet.error.capidevicemgr.notfound"));
				default:
					throw e;
			}// switch
		}

	}// open

	/**
	* Return the approriate application log header. For CAPI smart card manager.
	*/
	protected String getAppLogHeader()
	{
		// Used as the prefix of open's success message; subclasses override it.
		return "CAPIDeviceMgr";
	}

	public StructCertInfoList listCertificates(boolean applyFilter) throws Exception
	{
		CertInfoList certInfoList = capiDevMgr.listRegisteredCertificates();
		return certInfoList2StructCertInfoList(certInfoList, applyFilter);
	}// listCertificates

	public X509Certificate[] listCertificates() throws Exception
	{
		return capiDevMgr.listCertificates();
	}// listCertificates

	public void close() throws Exception
	{
		capiDevMgr.close();
	}// close

	private StructCertInfoList certInfoList2StructCertInfoList(CertInfoList p_certInfoList, boolean applyFilter) throws Exception
	{
		// A null list gives null, not an empty result.
		if (p_certInfoList != null)
		{
			CertInfo certInfo;
			CDnameParser dnameParser;
			StructCertInfo structCertInfo;
			StructCertInfoList result = new StructCertInfoList();

			for (int i = 0; i < p_certInfoList.getNumCertInfos(); i++)
			{
				certInfo		= p_certInfoList.getCertInfoAt(i);
				dnameParser		= CDnameParser.getInstance();
				structCertInfo	= new StructCertInfo();

				structCertInfo.setBaseCertificate(certInfo.getCertificate());
				structCertInfo.setCommonName(dnameParser.getCNfromDN(certInfo.getCertificate().getSubjectDN().toString()));
				structCertInfo.setIssuerName(dnameParser.convertDN(certInfo.getCertificate().getIssuerDN().toString(), 0));
				structCertInfo.setSerialNumber(certInfo.getCertificate().getSerialNumber().toString());
				structCertInfo.setNotAfter(toFormatedDate(certInfo.getCertificate().getNotAfter()));
				structCertInfo.setKeyUsage(keyUsage2String(certInfo.getCertificate().getKeyUsage()));
				structCertInfo.setContainer(certInfo.getContainer());
				structCertInfo.setReaderIndex(certInfo.getReaderIndex());
				structCertInfo.setProviderName(certInfo.getProvider());

				// A provider that is non-null and does not contain "CryptoPlus" is labelled
				// software; a null provider or one that contains it is labelled hardware.
				if (certInfo.getProvider() != null && certInfo.getProvider().indexOf(CSP_CRYPTO_PLUS) < 0)
				{
					// kniznica Microsoftu
					structCertInfo.setPKInfo(resource.getString("applet.pkinfo.source.sw"));
				}// if
				else
				{
					// Card Security Plus CSP
					structCertInfo.setPKInfo(resource.getString("applet.pkinfo.source.hw"));
				}// else

				// When filtering, filter keeps only end-entity certificates: not self-signed, not
				// a CA, and with no key usage or with the first (digital signature) bit set.
				if (! applyFilter || filter(structCertInfo))
				{
					result.add(structCertInfo);
				}// if
			}// for

			result.sort();

			return result;
		}// if

		return null;
	}// certInfoList2StructCertInfoList

	/**
	 * Funkcia prevedie boolovske hodnoty KeyUsage atributu na retazec (1111111111)
	 */
	private String keyUsage2String(boolean[] p_keyUsage)
	{
		// Writes one digit per flag, e.g. {true,false,true} gives "101". A null or empty array
		// gives nine zeros, whatever the length.
		if (p_keyUsage != null
		&&  p_keyUsage.length > 0)
		{
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < p_keyUsage.length; i++)
			{
				result.append( (p_keyUsage[i])?"1":"0");
			}// for
			return result.toString();
		}// if
		return "000000000";
	}// keyUsage2String

	private static String toFormatedDate(Date date)
	{
		if (date == null)
			return null;

		// Formats as day.month.two-digit-year hour:minute in the default time zone, with a new
		// formatter on each call.
		return new SimpleDateFormat("dd.MM.yy HH:mm").format(date);

	}// toFormatedDate
}
