package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.objects.ckData;
import com.mimedex.security.pkcs11.templates.ckDataTemplate;

import java.io.Serializable;

/**
 * 
 * Auxiliary class to build data objects
 * 
 *
 */
public class ckDataGenerator implements Serializable {
	ckSession  m_session;
    private NativeCryptoki   m_ck;
    
    /**
	 * Creates a new datagenerator, associated with the specified session.
	 */
	public ckDataGenerator(ckSession session) {
		m_session = session;
		m_ck = m_session.getNativeCryptoki();
	}
	
	/**
	 * Creates a new data object with the specified template. 
	 * @param dataTemplate template of the new data object
	 * @return the newly created data object
	 */
	public ckData create(ckDataTemplate dataTemplate) throws ckException {
		int dataObjectHandler = 0; 
		dataObjectHandler = m_ck.CreateObject(m_session, dataTemplate);
		return instantiateDataObject(dataObjectHandler);
	}
	
	/**
	 * Helper method to instantiate a data object.
	 * @param dataObjectHandler pkcs11 object handle
	 * @return the data object associated with the handle
	 */
	public ckData instantiateDataObject(int dataObjectHandler) {
		return new ckData(m_session, dataObjectHandler);
	}
}
