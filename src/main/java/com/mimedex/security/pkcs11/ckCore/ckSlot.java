package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.query.ckSlotInfo;

import java.io.Serializable;

/**         
 *
 * Slot class.
 *
 *
 */
public class ckSlot implements Serializable {
    private int             m_slotID;
    private NativeCryptoki  m_ck;  // JNI Cryptoki wrapper
    
    ckSlotInfo              m_slotInfo;
    
    /**
     * 
     *  Slot objects are created over a specific slot, having the identifier
     *  slotID. The slot shouldn't be physically open when creating the slot
     *  object.
     *  
     *  @param slotID The slot associated. 
     *  
     *  @see #getSlotID()
     */
    protected ckSlot(int slotID, NativeCryptoki ck){
    	m_slotID = slotID;
        m_ck = ck;   
    }
    
    /**
	 * Retrieve the slot ID.
	 * @return the slot identifier.
	 */
    public int getSlotID() {
    	return m_slotID;
    }
    
    /**
	*     
	*     The GetSlotInfo method returns information about the specified slot.
	*  
	*  @return the SlotInfo object where the information on the slot is 
	*             returned.  
	*  
	*  @see #getSlotID()
	*  
	*/

    public ckSlotInfo getSlotInfo(boolean refresh) throws ckException {
    	if (refresh || (m_slotInfo == null))
			m_slotInfo = m_ck.GetSlotInfo(m_slotID);
    	return m_slotInfo;
	}
	
    /**
	*     The GetToken method is used to acquire a handle to the slot's 
	*     default token. It is  possible for one physical slot in a device 
	*     to have multiple tokens associated with it.
	* 
	*     @return the Token object associated with the slot.
	*  
	*     @see #getSlotID()
	*/
    public ckToken getToken() throws ckException{
    	return new ckToken(m_slotID, m_ck);
    }
}
