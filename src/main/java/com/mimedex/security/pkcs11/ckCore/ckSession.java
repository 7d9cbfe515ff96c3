package com.mimedex.security.pkcs11.ckCore;

import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.query.ckSessionFlags;
import com.mimedex.security.pkcs11.query.ckSessionInfo;
import com.mimedex.security.pkcs11.templates.ckCertificateTemplate;
import com.mimedex.security.pkcs11.templates.ckKeyTemplate;
import com.mimedex.security.pkcs11.templates.ckObjectTemplate;

import java.io.Serializable;

/**
 * 
 * Class that handles pkcs#11 session information exchange. All slot interaction is 
 * done using this class. 
 *
 */
public class ckSession implements Serializable {
	public static final int CKU_SO   = 0x0;
    public static final int CKU_USER = 0x1;

    private int m_session;  // Native session handle
    private int m_slotID;
    private NativeCryptoki  m_ck;
    ckSessionInfo     m_sessionInfo;
	int m_objectClass;
	int m_keyType;
	int m_certificateType;
    
	/**
	* 
	*       Creates a new session associated with the given slot and with 
	*     the flags
	* 
	*     <B>Syntax:</B> 
	*           <PRE>public ckSession(int slotID, ckSessionFlags flags, NativeCryptoki cryptoki) </PRE>
	* 
	*     @param slotID    The slot ID. 
	*                      
	*     @param flags     The flags. 
	*                      
	*     @param cryptoki  The native Cryptoki wrapper.
	*                     
	**/
	public ckSession(int slotID, ckSessionFlags flags, NativeCryptoki cryptoki) throws ckException
	{
		m_ck = cryptoki;
    	m_slotID = slotID;  
    	m_session = m_ck.OpenSession(m_slotID, flags);  
	}

	/**
	* 
	*      The Close function will close the current session.
	* 
	*     <B>Syntax:</B> 
	*           <PRE> void close() </PRE>
	* 
	*/

	public void close() throws ckException
	{
		m_ck.CloseSession(this);
	}
	
	private com.mimedex.security.pkcs11.objects.ckObject createCertificate(int certHandler) throws ckException{
		int certType = m_certificateType;
		ckCertGenerator certGenerator = getCertGenerator();
		if (certType == -1) {
			ckCertificateTemplate templ = new ckCertificateTemplate();
			templ.addCertificateType(ckCertificateType.CKC_X_509);
			m_ck.GetAttributeValue(this, certHandler, templ);
			certType = templ.getCertificateType();
		}                         
		return certGenerator.instantiateCertificate(certType, certHandler);
	}

	private com.mimedex.security.pkcs11.objects.ckObject createDataObject(int dataHandler) {
		ckDataGenerator dataGenerator = getDataGenerator();
		return dataGenerator.instantiateDataObject(dataHandler);
	}
	
	private com.mimedex.security.pkcs11.objects.ckObject createKey(int keyHandler, int classType) throws ckException{
		int keyType = m_keyType;
		ckKeyGenerator keyGenerator = getKeyGenerator();
		if (keyType == -1) {
			ckKeyTemplate templ = new ckKeyTemplate();
			templ.addKeyType(ckKeyType.CKK_RSA);    // placeholder so the key type attribute gets read
			m_ck.GetAttributeValue(this, keyHandler, templ);
			keyType = templ.getKeyType();
		}                              
		return keyGenerator.instantiateKey(classType, keyType, keyHandler);
	}
	/**
	* 
	*      The findFinal method ends the current object search.
	* 
	*     <B>Syntax:</B> 
	*           <PRE> void findFinal() </PRE>
	* 
	*/

	public void findFinal() throws ckException
	{
		m_ck.FindObjectsFinal(this);
	}
	
	/**
	* 
	*      The FindInit function sets up the initial find that matches the 
	*      template attributes. For example, if there is a key with label text, 
	*      then text should be included in the first parameter.
	* 
	*     <B>Syntax:</B> 
	*           <PRE> void findInit(ckObjectTemplate theTemplate) </PRE>
	* 
	*     @param theTemplate The template to be found. 
	*                      
	*/

	public void findInit(ckObjectTemplate theTemplate) throws ckException
	{    
		m_objectClass = -1;
		m_keyType = -1;
		m_certificateType = -1;
		m_ck.FindObjectsInit(this, theTemplate);

		try{
			m_objectClass = theTemplate.getClassType();
		}catch (java.lang.NullPointerException e){
		}catch (java.lang.ClassCastException ex) {
		}
		
		try{
            m_keyType = ((ckKeyTemplate)theTemplate).getKeyType();
        }catch (java.lang.NullPointerException ex){
        }catch (java.lang.ClassCastException ex) {
		}
		
		try{
            m_certificateType = ((ckCertificateTemplate)theTemplate).getCertificateType();
        }catch (java.lang.NullPointerException ex){
        }catch (java.lang.ClassCastException ex) {
		}
	}
	

	/**
	* 
	*      The FindNext function is used to find the next match.
	* 
	*     <B>Syntax:</B> 
	*           <PRE> ckObject findNext() </PRE>
	* 
	*/

	public com.mimedex.security.pkcs11.objects.ckObject findNext() throws ckException {
		int arrObjHandlers[] = m_ck.FindObjects(this, 1);
		if (arrObjHandlers == null) 
			return null;

		com.mimedex.security.pkcs11.objects.ckObject rez;
		int classType =  retrieveClass(arrObjHandlers[0]);
		switch (classType){
			case ckObjectClass.CKO_DATA:         	rez = createDataObject(arrObjHandlers[0]); break;
			case ckObjectClass.CKO_CERTIFICATE:	rez = createCertificate(arrObjHandlers[0]); break;
			case ckObjectClass.CKO_PUBLIC_KEY:
			case ckObjectClass.CKO_PRIVATE_KEY:
			case ckObjectClass.CKO_SECRET_KEY:	rez = createKey(arrObjHandlers[0], classType); break;
			default:					rez = createDataObject(arrObjHandlers[0]); break;
		}
		return rez;
	}
	
	
	
	/**
	 * Returns a certificate generator, associated with this session.
	 * @return a new certificate generator
	 */
	public ckCertGenerator getCertGenerator(){
		return new ckCertGenerator(this);
	}

	/**
	 * Returns a data generator, associated with this session.
	 * @return a new data generator
	 */
	public ckDataGenerator getDataGenerator(){
		return new ckDataGenerator(this);
	}

	/**
	 * Returns a key generator, associated with this session.
	 * @return a new key generator
	 */
	public ckKeyGenerator getKeyGenerator(){
		return new ckKeyGenerator(this);
	}

	public NativeCryptoki getNativeCryptoki(){
		return m_ck;
	}

	/**
	*     The GetSessionInfo method returns session information.
	* 
	*     <B>Syntax:</B> 
	*           <PRE> ckSessionInfo getSessionInfo()</PRE>
	*                      
	*     @return The sessioninfo object where the session information is returned.
	* 
	*/

	public ckSessionInfo getSessionInfo() throws ckException {
		return m_ck.GetSessionInfo(this);
	}

	/**
	*     Returns the slot associated with given session
	* 	@return slot identifier
	* 
	*/
	public int getSlotID() {
		return m_slotID;
	}

	/**
	 * Returns the session handler.
	 */
	public int handle() {
		return m_session;
	}


	
	/**
	*     The Login method logs the user into the current selected token.
	* 
	*     <B>Syntax:</B> 
	*           <PRE> void login(int user, String pin)</PRE>
	* 
	*     @param user Indicates CKU_SO or CKU_USER 
	*                       
	*     @param pin The PIN. 
	*                       
	*                      
	*/

	public void login(int user, java.lang.String pin) throws ckException{
		m_ck.Login(this, user, pin);
	}

	
	/**
	*     The Logout method logs the user out of the present token.
	* 
	*     <B>Syntax:</B> 
	*           <PRE> void logout()</PRE>
	* 
	*/

	public void logout() throws ckException
	{
		m_ck.Logout(this);
	}
		
	public int retrieveClass(int objectHandler) throws ckException {
		int classType = m_objectClass;
		if (m_objectClass == -1) {
			ckObjectTemplate templ = new ckObjectTemplate();
			templ.addClass(-1);    // placeholder so the class attribute gets read
			m_ck.GetAttributeValue(this, objectHandler, templ);
			classType = templ.getClassType();
		}                        
		return classType;
	}

		
	/**
	*     The SetPIN method changes the user's PIN in the present token.
	* 
	*     <B>Syntax:</B> 
	*           <PRE> void setPIN(String oldpin, String newpin)</PRE>
	* 
	*     @param old The old PIN. 
    *                       
	*     @param newPin The new PIN. 
    *                       
	* 
	*/

	public void setPIN(String old, String newPin) throws ckException {
		m_ck.SetPIN(this, old, newPin);
	}
	
}
