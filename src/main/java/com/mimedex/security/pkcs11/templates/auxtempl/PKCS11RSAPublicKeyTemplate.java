/*
 * Describes an RSA public key as a PKCS#11 attribute template, parallel to the private-key
 * template but with public-key uses (encrypt, verify, wrap) and a modulus size. The public
 * constructor seeds token and modifiable as true and private and derive as false. The protected
 * list constructor used by clone seeds nothing.
 */
package com.mimedex.security.pkcs11.templates.auxtempl;

import com.mimedex.security.pkcs11.objects.ckObjectConstants;

import java.util.ArrayList;

public class PKCS11RSAPublicKeyTemplate extends PKCS11KeyTemplate implements ckObjectConstants
{
	//No arg constructor
	public PKCS11RSAPublicKeyTemplate()
	{
		addToken(true);
		// False here, unlike the private-key template, so the object can be read without logging
		// in to the token.
		addPrivate(false);
		addModifiable(true);
		addAttribute(new PKCS11Attribute(CKA_DERIVE, new Boolean(false)));
	}
	
	//ArrayList constructor for clone		
	protected PKCS11RSAPublicKeyTemplate(ArrayList attributes)
	{
		super(attributes);
	}
	
	//put
	public void addEncrypt(boolean encrypt) {						
		addAttribute(new PKCS11Attribute(CKA_ENCRYPT, new Boolean(encrypt)));
	}		
	
	public void addModulusBits(int modulusBits) {						
		// The bit count is boxed as an Integer, the only numeric value among this class's helpers.
		addAttribute(new PKCS11Attribute(CKA_MODULUS_BITS, new Integer(modulusBits)));
	}		
	
	public void addPublicExponent(byte[] publicExponent) {				
		addAttribute(new PKCS11Attribute(CKA_PUBLIC_EXPONENT, publicExponent));
	}		
	
	public void addSubject(byte[] subject) {				
		addAttribute(new PKCS11Attribute(CKA_SUBJECT, subject));
	}	
	
	public void addVerify(boolean verify) {						
		addAttribute(new PKCS11Attribute(CKA_VERIFY, new Boolean(verify)));
	}
	
	public void addWrap(boolean wrap) {						
		addAttribute(new PKCS11Attribute(CKA_WRAP, new Boolean(wrap)));
	}

	//clone()
	public Object clone() throws CloneNotSupportedException
	{
		return new PKCS11RSAPublicKeyTemplate(copyAttributes());
	}
		
	//remove
	public void removeEncrypt() {
		removeAttribute(CKA_ENCRYPT);
	}		
	
	public void removeModulusBits() {
		removeAttribute(CKA_MODULUS_BITS);
	}						
	
	public void removePublicExponent() {
		removeAttribute(CKA_PUBLIC_EXPONENT);
	}		
	
	public void removeSubject() {
		removeAttribute(CKA_SUBJECT);
	}
	
	public void removeVerify() {
		removeAttribute(CKA_VERIFY);
	}	
	
	public void removeWrap() {
		removeAttribute(CKA_WRAP);
	}	
}
