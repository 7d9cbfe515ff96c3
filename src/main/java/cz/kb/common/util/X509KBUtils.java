/*
 * Reads an IDDI value from a certificate extension and falls back to the first subject OU as a
 * UID. It also registers a JCA provider chosen by name through reflection, and turns an integer
 * into a six-character base-36 code. getIDDI_UID chains getIDDI and getUID. The other methods
 * stand alone, and none of them keep state.
 */
package cz.kb.common.util;

import com.mimedex.asn1.ASN1InputStream;
import com.mimedex.asn1.ASN1OctetString;
import com.mimedex.asn1.ASN1Sequence;
import com.mimedex.asn1.BERInputStream;
import com.mimedex.asn1.DERIA5String;
import com.mimedex.asn1.DERObject;
import com.mimedex.security.util.CDnameParser;
import com.mimedex.security.util.X509Utils;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;

public class X509KBUtils {

	private static final String IDDI_OID = "1.3.154.45317054.1.4.0";
	
	
	
	/**
	 * Z certifikatu extrahuje hodnotu IDDI z extension 1.3.154.45317054.1.4.0.
	 *
	 * Podporovane tvary hodnoty extension:
	 *  - SEQUENCE s jednym ASN1 OCTET STRING elementom (UTF-8),
	 *  - IA5String.
	 * Ak certifikat extension nema, vrati null.
	 */
	public static String getIDDI(X509Certificate certificate) throws Exception {
		if(null == certificate) { throw new NullPointerException("certificate cannot be null"); }
		
		String szIddiOid = IDDI_OID; 
		
		String retval = null;
		// The returned bytes are the DER OCTET STRING that wraps the extension content, so the
		// value is read twice: once to unwrap it and once to parse the inner encoding.
		byte[] extensionValue = certificate.getExtensionValue(szIddiOid);
		
		if(extensionValue != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(extensionValue);
			ASN1InputStream ais = new BERInputStream(bis);
			// precitam octet string
			ASN1OctetString extensionObjectOctetString = (ASN1OctetString)ais.readObject();
			bis.close();
			ais.close();
			
			// parsujem obsah extension
			
			bis = new ByteArrayInputStream(extensionObjectOctetString.getOctets());
			ais = new BERInputStream(bis);
			
			DERObject obj = ais.readObject();
			
			// A one-element sequence whose element is not an OCTET STRING passes the size check
			// but leaves retval null. Any type other than a sequence or an IA5String throws.
			if(obj instanceof ASN1Sequence) {
				
				ASN1Sequence seq = (ASN1Sequence)obj;
				// IDDI obsahuje 1 ASN1OctetString element
				if(seq.getSize() != 1) {
					throw new Exception("wrong IDDI extension sequence format in - " + certificate.getSubjectDN().getName());
				}
				
				// prvy element precitam ako OctetString
				if(seq.getObjectAt(0) instanceof ASN1OctetString) {
					retval = new String(((ASN1OctetString)seq.getObjectAt(0)).getOctets(), "UTF8");
				}
			} else if(obj instanceof DERIA5String) { 
				retval = ((DERIA5String)obj).getString();
			} else {
				throw new Exception("wrong IDDI extension format in - " + certificate.getSubjectDN().getName());
			}
			
			bis.close();
			ais.close();
		
		}
			
		return retval;
	}
	
	
	/**
	 * Vrati UID z prveho OU v subjekte certifikatu, alebo null.
	 */
	public static String getUID(X509Certificate cert) throws Exception {
		// predpokladam ze UID je v OU
		if(null == cert) { throw new NullPointerException("certificate cannot be null"); }
		
		CDnameParser dnparser = CDnameParser.getInstance();
		String[] strusr = dnparser.getRDNsFromDN(cert.getSubjectDN().getName(), "OU", 1);
		
		if(strusr != null && strusr.length>0) {
			return strusr[0];
		}
		
		return null;
	}
	
	/**
	 * Vrati IDDI z certifikatu; ak chyba alebo je prazdne, vrati UID.
	 * @param cert
	 * @return IDDI alebo UID
	 */
	public static String getIDDI_UID(X509Certificate cert) throws Exception {
		String retval = getIDDI(cert);
		
		// An empty IDDI counts as absent, so the OU-based UID is used instead, and that may still
		// be null.
		if(null == retval || "".equals(retval)) {
			retval = getUID(cert);
		}
		
		return retval;
	}
	
	public static X509Certificate buildX509Certificate(byte[] cert, String szProviderName) throws Exception {
		return X509Utils.buildX509Certificate(cert, szProviderName);
	}
	
	/**
	 * @param szProviderName "JCRYPTO" or "BC"
	 * @throws NoClassDefFoundError 
	 * @throws Exception
	 */
	public static void initSecProvider(final String szProviderName) throws Exception, Error {
		String szProviderClass;
		boolean bAdd = true;
		
		// A null name fails here with a NullPointerException, and an unknown name throws before
		// any class is loaded.
		if(szProviderName.equals("JCRYPTO")) {
			szProviderClass = "com.baltimore.jcrypto.provider.JCRYPTO";
			bAdd = true;
		} else if(szProviderName.equals("BC")) {
			// bouncycastle
			szProviderClass = "org.bouncycastle.jce.provider.BouncyCastleProvider";
			bAdd = true;
		} else {
			throw new Exception("Unknown provider name: " + szProviderName);
		}
		
		// Loading by name means the provider library is needed only at run time. A missing class
		// surfaces as ClassNotFoundException or NoClassDefFoundError, and newInstance needs a
		// public no-argument constructor.
		Class providerClass = Class.forName(szProviderClass);
		Object providerObject = providerClass.newInstance();
		
		if (!(providerObject instanceof Provider)) {
			throw new Exception("Class " + szProviderClass +
					" exists, but is not the java.security.Provider instance.");
		}
		
		Provider oProvider = (Provider) providerObject;
		
		if(bAdd) {
			// addProvider appends the provider at the lowest preference and leaves the list
			// unchanged if a provider with the same name is already installed.
			Security.addProvider(oProvider);
			
		} else {
			Security.insertProviderAt(oProvider, 1);
		}
	}

	
	public static String convertOsc2UID(int osc) {
		String[] convArr = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F","G","H","I","J","K"
		,"L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
		
		// Splits the value into five base-36 digits, least significant first. For example, 37
		// gives a_5=1, a_4=1 and the others 0, so the result is "A00011". Digits above the fifth
		// are dropped, and a negative input yields a negative index and throws.
		int temp = osc;
		
		int a_5 = temp % 36;
		temp = temp / 36;
		int a_4 = temp % 36;
		temp = temp / 36;
		int a_3 = temp % 36;
		temp = temp / 36;
		int a_2 = temp % 36;
		temp = temp / 36;
		int a_1 = temp % 36;
		
		return "A" + convArr[a_1]+ convArr[a_2]+ convArr[a_3]+ convArr[a_4]+ convArr[a_5];
	}
		
}
