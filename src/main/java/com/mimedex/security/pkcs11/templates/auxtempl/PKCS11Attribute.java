/*
 * Pairs a PKCS#11 attribute type code with its value, kept as given and returned by getters.
 */
package com.mimedex.security.pkcs11.templates.auxtempl;

public class PKCS11Attribute
{
	private int _type;
	private Object _value;
	
	public PKCS11Attribute(int type, Object value)
	{
		_type=type;
		_value=value;
	} 
	
	public int getType() {
		return _type;
	}
	
	public Object getValue() {
		return _value;		
	}
}
