package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.query.ckInfo;

import java.io.Serializable;

/**
*
*   This class is called to create an instance of Cryptoki.  
*   You can use this instance to initialize Cryptoki,
*   and also to obtain information about the cryptographic device.
*    
*  
*  <B>See Also:</B><BR>
* - <A HREF="../../../../com/mimedex/security/pkcs11/ckCore/ckCryptoki.html#finalize()">finalize()</A>
*
*/
public class ckCryptoki implements Serializable {
	private boolean          m_bMultiThreading;
	private NativeCryptoki   m_ck;
	private int              m_ckError;
	private ckInfo           m_cryptokiInfo;
	
   /**
	*
	*     Creates an instance of the ckCryptoki class with the specified 
	*     library name and threading type.
	* 
	*     @param  strLibraryName The library name of the Cryptoki module.
	*     @param  multiThreading true to initialize Cryptoki for
	*             multi-threaded access, false for single-threaded access.
	*
	*     @exception             ckException Thrown if the library can't be loaded
	*
	*/
	public ckCryptoki(String strLibraryName, boolean multiThreading) throws ckException {
		//Loading JNI instance
		try {
			// A missing or unloadable native library surfaces as ckException, so the caller never
			// receives a half-built instance.
			m_ck = new NativeCryptoki(strLibraryName);
		}catch (java.lang.UnsatisfiedLinkError e){
			e.printStackTrace();
			throw new ckException("The JNI library was not found");
		}
		//Initializing cryptoki
		m_ck.Initialize(multiThreading);
		// The flag is stored only after Initialize returns, so it reflects a threading mode the
		// module actually accepted.
		m_bMultiThreading = multiThreading;
	}

	
	/**
	*         The Finalize method indicates to Cryptoki that an 
	*         application is done with Cryptoki. 
	*
	*     <B>Syntax:</B>
	*           <PRE>void Finalize()</PRE>
	*
	*      @return    No return value
	*		
	*/    
   public void Finalize() throws ckException {
		// Once Unload has cleared the native wrapper, this and every other call throws
		// CKR_CRYPTOKI_NOT_INITIALIZED. Finalize itself keeps the wrapper, so later calls still
		// reach the module.
		if (m_ck == null){
			throw new ckException(ckErrors.CKR_CRYPTOKI_NOT_INITIALIZED,"Cryptoki not initialised.");
		} else {
			m_ck.Finalize();
		}
	}
    
	/**	
	*     
	*     The GetInfo method obtains Cryptoki general information.
	*     @param refresh true if the information is to be refreshed
	*
	*     <B>Syntax:</B>
	*          <PRE>ckInfo GetInfo(boolean refresh)</PRE>
	*
	*     @return                The Info object where the general  
	*                            Cryptoki information is returned.
	*/  
   public ckInfo GetInfo(boolean refresh) throws ckException {
		if (m_ck == null){
			throw new ckException(ckErrors.CKR_CRYPTOKI_NOT_INITIALIZED,"Cryptoki not initialised.");
		} else {
			// The info is fetched on the first call or when refresh is true. Otherwise the same
			// cached object is returned.
			if (refresh || (m_cryptokiInfo==null)){
				m_cryptokiInfo = m_ck.GetInfo();
			}
		}
		return m_cryptokiInfo;
	}
	
	/**
	 * Unloads Pkcs#11 Library
	 */
	public void Unload(){
		// Calling this again is a no-op. It only unloads the library and does not call Finalize
		// first.
		if (m_ck == null) return;
		else{
			m_ck.Unload();
			// Clearing the wrapper is what makes the later guard checks fail.
			m_ck = null;
		}
	}
	
  
	/**
	*     Called by the Java Virtual Machine when the object is no longer
	*     referenced. This method drops the reference to the native wrapper.
	*
	*     <B>Syntax:</B>
	*           <PRE>protected void finalize()</PRE>
	*
	*     @return                No value is returned.
	*
	*/
	protected void finalize(){
		// This only drops the reference. The module is neither finalized nor unloaded here.
		if (m_ck == null) return;
		else{
			m_ck = null;
		}
	}

  /**
   *
   *
   *     This is an internal method; you should not call it.
   *
   */
    public NativeCryptoki getNativeCryptoki() {
		// This returns null after Unload.
		return m_ck;
	}
    
	/**
	*
	*
	* This method is to give all the slots
	* in the system that correspond to the specified Boolean flag.
	*
	* @param tokenPresent A Boolean flag that represents whether 
	*            the list obtained includes only those slots with a 
	*            token present (TRUE) or all slots (FALSE).
	*
	* @return                    An array of slots. This value can be 
	*         null.
	*/    
   public ckSlot[] getSlots(boolean tokenPresent) throws ckException {
		int arrSlots[] = null;
		if (m_ck == null)
			throw new ckException(ckErrors.CKR_CRYPTOKI_NOT_INITIALIZED,"Cryptoki not initialised.");
				
		arrSlots = m_ck.GetSlotList(tokenPresent);
		ckSlot slots[] = null;
                
		// A null slot list from the module is passed on as null, while an empty list gives an
		// empty array.
		if (arrSlots != null) {        
			slots = new ckSlot[arrSlots.length];
			for (int i = 0; i < arrSlots.length; i++) {
				// Every slot shares this instance's native wrapper, so unloading affects them all.
				slots[i] = new ckSlot(arrSlots[i], m_ck);
			}
		}
		return slots;
	}
	/**
	 * Returns true if the library is initialized for multi-threaded access.
	 */
	public boolean isMultiThreading(){
		return m_bMultiThreading;
	}
}
