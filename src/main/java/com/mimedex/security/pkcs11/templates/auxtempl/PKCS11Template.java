package com.mimedex.security.pkcs11.templates.auxtempl;

import com.mimedex.security.pkcs11.templates.ckObjectTemplateConstants;

import java.util.ArrayList;

public class PKCS11Template implements ckObjectTemplateConstants
{
	protected ArrayList listOfAttrs = null;
	
	//No-arg constructor
	public PKCS11Template()
	{
		listOfAttrs = new ArrayList();
	}	
	
	//ArrayList constructor for clone		
	protected PKCS11Template(ArrayList attributes)
	{
		listOfAttrs = attributes;
	}		
	
	//clone()
	public Object clone() throws CloneNotSupportedException
	{
		return new PKCS11Template(copyAttributes());
	}	
	
	//shallow copy of the attribute list, used by subclasses to clone
	protected ArrayList copyAttributes()
	{
		return (ArrayList) listOfAttrs.clone();
	}
	
	public PKCS11Attribute getAttribute(int type)
	{
		PKCS11Attribute attr = null;
		
		for (int i=0; i<listOfAttrs.size(); i++)
		{
			attr = (PKCS11Attribute) listOfAttrs.get(i);
			if (attr.getType()==type) return attr;
		}
		return null;
	}
	
	//addAttribute
	public void addAttribute (PKCS11Attribute attr)
	{
		//an attribute of the same type already in the list is replaced
		removeAttribute(attr.getType());
		listOfAttrs.add(attr);
	}
	
	//remove Attribute
	public void removeAttribute(int type)
	{
		PKCS11Attribute attr = null;
		for (int i=0; i<listOfAttrs.size(); i++)
		{
			attr = (PKCS11Attribute) listOfAttrs.get(i);
			if (attr.getType()==type)
			{
				listOfAttrs.remove(i);
				return;
			}
		}
	}
	
	public void removeAttribute(PKCS11Attribute attr)
	{
		listOfAttrs.remove(attr);
	}	
	
	//static methods for getting value of certain type for the attribute
    public static byte[] bytearrayValue(Object obj)
    {
    	return (byte[]) ((PKCS11Attribute) obj).getValue();
    }
    
    public static int intValue(Object obj)
    {
    	return ((Integer) ((PKCS11Attribute) obj).getValue()).intValue();
    }
    
    public static String stringValue(Object obj)
    {
    	return (String) ((PKCS11Attribute) obj).getValue();
    }
    
    public static boolean booleanValue(Object obj)
    {
    	return ((Boolean) ((PKCS11Attribute) obj).getValue()).booleanValue();
    }	
}
