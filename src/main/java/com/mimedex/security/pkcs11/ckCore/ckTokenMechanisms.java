package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.query.ckMechanismInfo;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * Supported mechanisms by a token.
 *
 */
public class ckTokenMechanisms implements Enumeration, Serializable { 
	/**
	 * The enumeration is transient because it is not serializable. readObject rebuilds it.
	 */
	transient Enumeration m_jeCurElement;
	private Hashtable       m_mechanisms;
	
	public ckTokenMechanisms(Hashtable mechanisms) {
		// The table is kept by reference, so later changes by the caller show here.
		m_mechanisms = mechanisms;
		// Enumeration is a single pass with no reset. After the last element, nextElement throws
		// NoSuchElementException.
		m_jeCurElement = m_mechanisms.elements();
	}

	// a deserialized instance enumerates its mechanisms from the start
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		m_jeCurElement = m_mechanisms.elements();
	}
	
	/**
	 * determine if the token has more mechanisms.
	 */
	public boolean hasMoreElements() {
		return m_jeCurElement.hasMoreElements();
	}
	
	/**
	 * search the supported mechanisms for the specified mechanism type.
	 * 
	 * @return the object with the ckMechanismInfo, else null
	 */

	public ckMechanismInfo getMechanismByType(int type){    
		if (isSupported(type)){
            // Keys are Integer mechanism types. A value that is not a ckMechanismInfo throws
            // ClassCastException.
            return (ckMechanismInfo)m_mechanisms.get(new Integer(type));      
        }
		return null;
	}
	
	/**
	 * determine if the current object has elements 
	 */
    public boolean isEmpty(){
        return m_mechanisms.isEmpty();
    }
    
	/**
	 * determine if the mechanism is supported by the token.
	 */
    public boolean isSupported(int mechanismType){
        return m_mechanisms.containsKey(new Integer(mechanismType));
    }
	
	
	/**
	 * returns the next mechanism
	 */
	
	public Object nextElement() {
		return m_jeCurElement.nextElement();
	}
	
    /**
	 * returns the size of the mechanism set
	 */
	public int size(){
		return m_mechanisms.size();
    }
}
