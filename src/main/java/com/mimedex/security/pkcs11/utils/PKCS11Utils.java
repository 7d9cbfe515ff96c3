package com.mimedex.security.pkcs11.utils;

import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.pkcs11.objects.ckRSAPrivateKey;
import com.mimedex.security.pkcs11.provider.keys.LCP11_EncodedRSAPrivKeySpec;
import com.mimedex.security.pkcs11.provider.keys.p11RSA_PrivateKeyHolder;
import com.mimedex.security.pkcs11.provider.p11Session;
import com.mimedex.security.pkcs11.templates.auxtempl.PKCS11Attribute;
import com.mimedex.security.provider.LogicaProvider;
import com.mimedex.security.util.X509Utils;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

/**
 * This class includes a number of auxiliary methods that ease the work
 * with the PKCS#11 objects
 *
 */
public class PKCS11Utils {
	private static final LLogger logger=LLoggerFactory.getLogger(PKCS11Utils.class);
  /**
   * Read a boolean value of an object
   * 
   */
  public static boolean booleanValue(Object attr) {
    // The attribute must be a PKCS11Attribute holding a Boolean; otherwise a ClassCastException is
    // thrown, and a null value gives a NullPointerException.
    return (((Boolean) ((PKCS11Attribute) attr).getValue()).booleanValue());
  }

  /**
   * Read a byte array value of an object
   * 
   */
  public static byte[] bytearrayValue(Object attr) {
    return ((byte[]) ((PKCS11Attribute) attr).getValue());
  }

  /**
   * Read an Integer value of an object
   * 
   */
  public static int intValue(Object attr) {
    // Same rule as booleanValue: the value must be a non-null Integer.
    return (((Integer) ((PKCS11Attribute) attr).getValue()).intValue());
  }

  /**
   * Read a String value of an object
   * 
   */
  public static String stringValue(Object attr) {
    return ((String) ((PKCS11Attribute) attr).getValue());
  }
  
  /**
   * Removes a leading zero byte of a byte array of odd length so the length of the byte array becomes even.
   */
  public static byte[] stripSignedBit(byte[] data)
  {
  	// Needs a non-empty array, as data[0] throws on length 0. Example: 129 bytes starting with
  	// 0x00 become 128 bytes; a 128-byte array with a leading zero is returned unchanged.
  	if (data[0] == 0 && data.length % 2 == 1)
  	{
  		byte[] realData = new byte[data.length-1];
  		System.arraycopy(data, 1, realData, 0, realData.length);
  		return realData;
  	}
  	return data;
  }
  
	/**
	 * Constructs the ID for the public key given. The ID is consturcted
	 * as the SHA-1 hash of the PKCS#1 encoding of the public key
	 *
	 */
	public static byte[] getIdForKey(PublicKey publicKey, String provider) throws Exception {
		MessageDigest messageDigest = null;
		if (provider != null) {
			// A named provider must supply "SHA1"; otherwise getInstance throws instead of falling
			// back to the default lookup.
			messageDigest = MessageDigest.getInstance ("SHA1", provider);
		}else {
			messageDigest = MessageDigest.getInstance ("SHA1");
		}
		return messageDigest.digest(X509Utils.getPKCS1EncodedPublicKey(publicKey));
	}
  
  /**
   * private key factory method. (depending on JDK, provider).
   * @param privateKeyID - private key ID
   * @param pkObject - pkcs11 private key object handle
   * @param theSession - pkcs11 session
   * @param bUseFactory - use Factory 
   * @return new PrivateKey instance
   */
  public static PrivateKey buildP11PrivateKey(
		byte[] privateKeyID,
		ckRSAPrivateKey pkObject,
		p11Session theSession,
		boolean bUseFactory)
  {
  	try {
	  	// The KeyFactory path is used only when the provider is registered and the caller allows
	  	// it.
	  	if (Security.getProvider(LogicaProvider.PROVIDER_NAME) != null && bUseFactory) { //building key factory only if security provider is installed and not disabled
	  		LCP11_EncodedRSAPrivKeySpec p11KeySpec = new LCP11_EncodedRSAPrivKeySpec(privateKeyID,pkObject,theSession);
	  		KeyFactory kFactory = KeyFactory.getInstance("RSA",LogicaProvider.PROVIDER_NAME);
	  		return kFactory.generatePrivate(p11KeySpec);
	    }else
	    	return new p11RSA_PrivateKeyHolder(privateKeyID, pkObject, theSession);
		} catch(Throwable e){
			// Any Throwable from the factory path, including errors, falls back here, so a key
			// object is still returned.
			logger.logApp(3, "Private key build failed, using direct constructor.",e);
	  	return new p11RSA_PrivateKeyHolder(privateKeyID, pkObject, theSession);
	  }
  }
}
