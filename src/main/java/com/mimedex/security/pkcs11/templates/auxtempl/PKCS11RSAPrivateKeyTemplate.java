/*
 * Describes an RSA private key as a PKCS#11 attribute template. The public constructor seeds
 * token, private and modifiable as true and derive as false. The protected list constructor seeds
 * nothing, so a clone carries only the copied attributes. Add methods box booleans or wrap byte
 * arrays in PKCS11Attribute entries, and remove methods drop an entry by its type code, with the
 * codes taken from ckObjectConstants.
 */
package com.mimedex.security.pkcs11.templates.auxtempl;

import com.mimedex.security.pkcs11.objects.ckObjectConstants;

import java.util.ArrayList;

public class PKCS11RSAPrivateKeyTemplate extends PKCS11KeyTemplate implements ckObjectConstants
{
	//No arg constructor
	public PKCS11RSAPrivateKeyTemplate()
	{
		addToken(true);
		addPrivate(true);
		addModifiable(true);
		// Derive has no helper method, so it is added directly; false means the key may not be
		// used to derive other keys.
		addAttribute(new PKCS11Attribute(CKA_DERIVE, new Boolean(false)));
	}
	
	//ArrayList constructor for clone		
	protected PKCS11RSAPrivateKeyTemplate(ArrayList attributes)
	{
		super(attributes);
	}
	
	//put
	public void addDecrypt(boolean decrypt) {						
		addAttribute(new PKCS11Attribute(CKA_DECRYPT, new Boolean(decrypt)));
	}		
	
	public void addExtractable(boolean extractable) {						
		addAttribute(new PKCS11Attribute(CKA_EXTRACTABLE, new Boolean(extractable)));
	}		
	
	public void addPublicExponent(byte[] publicExponent) {				
		addAttribute(new PKCS11Attribute(CKA_PUBLIC_EXPONENT, publicExponent));
	}		
	
	public void addSensitive(boolean sensitive) {						
		addAttribute(new PKCS11Attribute(CKA_SENSITIVE, new Boolean(sensitive)));
	}
	
	public void addSign(boolean sign) {						
		addAttribute(new PKCS11Attribute(CKA_SIGN, new Boolean(sign)));
	}
	
	public void addSubject(byte[] subject) {				
		addAttribute(new PKCS11Attribute(CKA_SUBJECT, subject));
	}	
	
	public void addUnwrap(boolean unwrap) {						
		addAttribute(new PKCS11Attribute(CKA_UNWRAP, new Boolean(unwrap)));
	}		

	//clone()
	public Object clone() throws CloneNotSupportedException
	{
		// Goes through the list constructor so the defaults from the public constructor are not
		// added a second time on top of the copied ones.
		return new PKCS11RSAPrivateKeyTemplate(copyAttributes());
	}
		
	//remove
	public void removeDecrypt() {
		removeAttribute(CKA_DECRYPT);
	}		
	
	public void removeExtractable() {
		removeAttribute(CKA_EXTRACTABLE);
	}						
	
	public void removePublicExponent() {
		removeAttribute(CKA_PUBLIC_EXPONENT);
	}		
	
	public void removeSensitive() {
		removeAttribute(CKA_SENSITIVE);
	}
	
	public void removeSign() {
		removeAttribute(CKA_SIGN);
	}	
	
	public void removeSubject() {
		removeAttribute(CKA_SUBJECT);
	}	
	
	public void removeUnwrap() {
		removeAttribute(CKA_UNWRAP);
	}	
}
