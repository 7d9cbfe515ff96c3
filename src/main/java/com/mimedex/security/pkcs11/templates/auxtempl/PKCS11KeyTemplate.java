/*
 * Adds typed helpers for common key attributes (ID, label, modifiable, private, token) on top of
 * the attribute list handled by PKCS11Template. Each add method wraps its argument in a
 * PKCS11Attribute, boxing booleans, and passes it to addAttribute. Each remove method passes the
 * matching type code to removeAttribute. clone builds a new template from copyAttributes through
 * the protected list constructor.
 */
package com.mimedex.security.pkcs11.templates.auxtempl;

import java.util.ArrayList;

public class PKCS11KeyTemplate extends PKCS11Template
{
	//No-arg constructor
	public PKCS11KeyTemplate()
	{}
	
	//ArrayList constructor for clone		
	protected PKCS11KeyTemplate(ArrayList attributes)
	{
		super(attributes);
	}
	
	//put
	public void addID(byte[] value) {
		addAttribute(new PKCS11Attribute(CKA_ID,value));
	}	
	
	public void addLabel(String label) {
		addAttribute(new PKCS11Attribute(CKA_LABEL,label));				
	}
	
	public void addModifiable(boolean modifiable) {
		addAttribute(new PKCS11Attribute(CKA_MODIFIABLE, new Boolean(modifiable)));
	}
	
	public void addPrivate(boolean isPrivate) {
		addAttribute(new PKCS11Attribute(CKA_PRIVATE, new Boolean(isPrivate)));
	}
	
	public void addToken(boolean token) {
		addAttribute(new PKCS11Attribute(CKA_TOKEN, new Boolean (token)));
	}
	
	//clone()
	public Object clone() throws CloneNotSupportedException
	{
		// Returns a PKCS11KeyTemplate, so each subclass overrides clone to keep its own type.
		return new PKCS11KeyTemplate(copyAttributes());
	}
	
	//remove
	public void removeID() {
		removeAttribute(CKA_ID);
	}
	
	public void removeLabel() {
		removeAttribute(CKA_LABEL);
	}
	
	public void removeModifiable() {
		removeAttribute(CKA_MODIFIABLE);
	}
	
	public void removePrivate() {
		removeAttribute(CKA_PRIVATE);
	}
	
	public void removeToken() {
		removeAttribute(CKA_TOKEN);
	}	
}
