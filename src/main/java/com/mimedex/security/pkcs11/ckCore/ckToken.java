package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.query.ckMechanismInfo;
import com.mimedex.security.pkcs11.query.ckSessionFlags;
import com.mimedex.security.pkcs11.query.ckTokenInfo;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * 
 * Token object
 *
 */
public class ckToken implements Serializable {
	private int             m_iSlotID;
    private NativeCryptoki  m_ck;       
	
	private Hashtable		m_mechanisms;

	protected ckToken(int slotID, NativeCryptoki ck) throws ckException {        
    	m_ck = ck;
    	
    	m_iSlotID = slotID;        

		int arrMechanisms[] = m_ck.GetMechanismList(m_iSlotID);
		if (arrMechanisms != null) {
			m_mechanisms = new Hashtable();
			for (int j = 0; j < arrMechanisms.length; j++) {
				ckMechanismInfo mechInfo = m_ck.GetMechanismInfo(m_iSlotID,arrMechanisms[j]);
				m_mechanisms.put(new Integer(arrMechanisms[j]), mechInfo);
			}
		}        
	}

	/**
	*     The CloseAllSessions method closes all the sessions that are 
	*     opened with the present token.
	*
	*     @return      no value is returned.
	*/
	public void closeAllSessions() throws ckException {
		m_ck.CloseAllSessions(m_iSlotID);
	}

	
	/**
	*      The GetTokenInfo method retrieves information about the token.
	*
	*     @return         token information.
	*/
	public ckTokenInfo getTokenInfo() throws ckException {        
		return m_ck.GetTokenInfo(m_iSlotID);
	}

	/**
	*     The openSession method is called to get access to a session with the 
	*     token. 
	*
	*     @param  sessionFlags the flags (read/write, etc.) that will be handled by 
	*             the session object
	*
	*     @return the session object created by the method and associated with
	*             the token.
	*/
	public ckSession openSession(ckSessionFlags sessionFlags) throws ckException
	{    
		return new ckSession(m_iSlotID, sessionFlags, m_ck);
	}
	
	/**
	 * Returns the mechanisms supported by the token.
	 */
	public ckTokenMechanisms getMechanisms() {
		return new ckTokenMechanisms(m_mechanisms);
	}
	
}
