package com.mimedex.apps.ivs.client.devmgr;

import com.mimedex.apps.ivs.client.resource.PKIManagerResource;
import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;
import com.mimedex.common.logging.LLogger;
import com.mimedex.common.logging.LLoggerFactory;
import com.mimedex.security.devicemgr.DevMgrException;
import com.mimedex.security.devicemgr.PKCS11DeviceManager;
import com.mimedex.security.pkcs11.ckCore.ckCryptoki;
import com.mimedex.security.pkcs11.exceptions.ckException;
import com.mimedex.security.pkcs11.exceptions.p11Exception;
import com.mimedex.security.pkcs11.provider.LCPROVIDER_PKCS11;
import com.mimedex.security.pkcs11.provider.capability.ReaderCapabilities;
import com.mimedex.security.pkcs11.provider.dataprovider.CertificateProvider;
import com.mimedex.security.pkcs11.provider.p11Session;
import com.mimedex.security.pkcs11.provider.x509.p11X509Certificate;
import com.mimedex.security.pkcs11.query.ckTokenFlags;
import com.mimedex.security.util.X509Utils;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * DeviceMangager class for obtaining information (listing certificates) about pkcs11 tokens.
 * 
 */
public class PKCS11DeviceMgr extends IntermediateDevMgr
{
	private static final LLogger logger  = LLoggerFactory.getLogger(PKCS11DeviceMgr.class);
	  
    private static PKIManagerResource resource = PKIManagerResource.getInstance();

    /**
     * Token device manager for pkcs11 tokens
     */
    protected PKCS11DeviceManager lgP11DevMgr = null;

    /**
     * File name of pkcs11 dll used for communication with token
     */
    protected String p11DLLName = "";

    /**
     * Card blocked flags, returned by getCardBlockedInfo
     */
    public static final int USER_FINAL_TRY = 1;
    public static final int USER_PIN_BLOCKED = 2;

    public static final int NO_SPEC_FLAG = 0;

    /**
     * Session status, returned by getCurrentSessionStatus
     */
    public static final int SESSION_NOT_ESTABLISHED = 0;

    public static final int SESSION_NOT_AUTHENTICATED = 1;

    public static final int SESSION_AUTHENTICATED = 2;

    public static final int SESSION_STATUS_UNKNOWN = -1;

    /**
     * Constructor.
     * 
     * @param dllName
     *            pkcs11 dll name
     */
    public PKCS11DeviceMgr(String dllName)
    {
        lgP11DevMgr = new PKCS11DeviceManager(dllName);
        p11DLLName = dllName;
    }

    /**
     * Opens the token.
     * 
     * @param nSlot
     *            token slot
     * @param szPIN
     *            PIN
     * @throws Exception
     *             in case of failure
     */
    public void open(int nSlot, String szPIN) throws Exception
    {
        try
        {
            lgP11DevMgr.open(nSlot, szPIN);

            System.out.println(getAppLogHeader() + " Logged in ok");
        }
        catch (DevMgrException dme)
        {
        	logger.logApp(3, "open failed", dme);
            // Only a missing device and a wrong PIN become localized messages carrying the DLL
            // name; every other error code is rethrown unchanged.
            switch (dme.getErrorCode())
            {
            // dll not found
            case PKCS11DeviceManager.E_DEVICE_NOT_INSTALLED:
                throw new Exception(resource.getParamString(
                        "applet.error.pkcs11devicemgr.dllnotfound", p11DLLName));
            // wrong PIN
            case PKCS11DeviceManager.E_INCORRECT_PIN:
                throw new Exception(resource.getParamString(
                        "applet.error.pkcs11devicemgr.badPIN", p11DLLName));
            default:
                throw dme;
            }
        }
    }

    /**
     * Lists all certificates found on the token.
     * 
     * @param applyFilter
     *            whether to apply the certificate filter
     * @return list of StructCertInfo objects found on token
     * @throws Exception
     *             in case of failure
     */
    public StructCertInfoList listCertificates(boolean applyFilter) throws Exception
    {
        p11Session session = lgP11DevMgr.getP11Session();
        
        // A null session means open() has not succeeded on this manager.
        if (session == null)
        {
            throw new Exception("PKCS11DeviceMgr must be opened prior listing certificates");
        }

        System.out.println(getAppLogHeader() + " listing certificates on SC");

        CertificateProvider cp = session.getCertificateProvider();
        // Refreshing first makes the list reflect the token's current contents.
        cp.refresh();

        // A null vector is an error, but an empty vector gives an empty list.
        Vector certs = cp.getAllCertificates();
        if (certs != null)
        {
            String szLabel;
            StructCertInfo info;
            StructCertInfoList result = new StructCertInfoList();
            Enumeration e = certs.elements();
            while (e.hasMoreElements())
            {
                p11X509Certificate cert = (p11X509Certificate) e.nextElement();
                szLabel = cert.getLabel();
                // Certificates without a label are skipped, since every StructCertInfo is built
                // with one.
                if (cert != null && szLabel != null)
                {
                    // The certificate is rebuilt from its encoded form through X509Utils.
                    info = new StructCertInfo(X509Utils.buildX509Certificate(cert.getEncoded(),
                            "JCRYPTO"), szLabel);
                    // With applyFilter false every labelled certificate is kept; otherwise the
                    // inherited filter decides.
                    if (applyFilter == false || filter(info))
                        result.add(info);
                }
            }

            return result;
        }
        else
            throw new IllegalStateException("cert provider returned invalid combination of certs and labels");
    }

    /**
     * Lists all certificates found on the token without any filters.
     * 
     * @return list of certificates found on token
     * @throws Exception
     *             in case of failure
     */
    public X509Certificate[] listCertificates() throws Exception
    {
        return lgP11DevMgr.listCertificates("JCRYPTO");
    }


    /**
     * Obtains current slot for inserted card and its reader name.
     * <br>WARNING: if there are more slots with compliant cards inserted and slot is set to MORE_COMPLIANT_CARDS,
     * the reader name is going to be null CHECK FOR THIS PLEASE.
     * @param szDLL Full path to slot dll. An exception is thrown if it does not exist
     * @param prefferedSlot Try this one first. If NO_SLOT, try all slots.
     * @return SlotInfo slot info instance. Slot number can be equal to NO_SLOT or MORE_COMPLIANT_CARDS
     * @throws Exception If something goes very wrong
     */
    public static SlotInfo getSlotWithCard(String szDLL, int prefferedSlot) throws Exception
    {
    	File dll = new File(szDLL);
    	// A missing library file gives the same localized dllnotfound message that open() uses for
    	// E_DEVICE_NOT_INSTALLED.
    	if (!dll.exists())
    	{
            throw new Exception(resource.getParamString(
                    "applet.error.pkcs11devicemgr.dllnotfound", szDLL));
    	}
    	// Obtaining the provider first means a provider that cannot be initialised fails with the
    	// localized lcproviderinit message before the library is loaded.
    	getLCPKCS11Provider();
        ckCryptoki cryptoki = new ckCryptoki(szDLL,true);

        ReaderCapabilities rc = new ReaderCapabilities(cryptoki);

        // The slot count arrives as a string; a missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        int numslots = Integer.parseInt((String) 
        		rc.get("reader.slot.count"));

        String readerDesc = SlotInfo.NO_READER_NAME;
        int occupiedSlot = -1;
        int countCompliantSlots = 0;
        
        // The preferred slot is used only if it is in range, holds a card and passes the
        // compliance test. In that case the other slots are never scanned, so a second compliant
        // card goes unnoticed and the count stays at 1.
        if(prefferedSlot >= 0 && 
        		prefferedSlot <= numslots -1 && 
        		PKCS11DeviceManager.isCardPresent(prefferedSlot, cryptoki) &&
        		testTokenCompliance(szDLL, prefferedSlot))
        {
        	// preffered slot specified, do not test rest of them
            readerDesc = (String) rc.get("reader.slot." + String.valueOf(prefferedSlot) + ".description");
            readerDesc = readerDesc.trim();
            occupiedSlot = prefferedSlot;
            countCompliantSlots++;
        }
        else
        {
            // Each compliant slot overwrites readerDesc and occupiedSlot. With no compliant slot,
            // the result keeps slot -1 and NO_READER_NAME. The preferred slot is skipped because
            // it already failed the checks above.
            for(int i = 0; i < numslots; i++)
            {
            	//if preffered slot, no card inserted or token not compliant, continue
            	if(i == prefferedSlot || !PKCS11DeviceManager.isCardPresent(i, cryptoki) || !testTokenCompliance(szDLL, i))
            		continue;
            	
            	readerDesc = (String) 
                	rc.get("reader.slot." + String.valueOf(i) + ".description");
            	readerDesc = readerDesc.trim();
            	occupiedSlot = i;
            	countCompliantSlots++;
            }
        }

        // Two or more compliant cards are reported as MORE_COMPLIANT_CARDS with no reader name, so
        // callers must check the slot before using the name.
        if(countCompliantSlots > 1)
        {
        	logger.logApp(2, "Number of compliant cards located = " + countCompliantSlots + ", treating this as if no card was present.", null);
        	return new SlotInfo(SlotInfo.NO_READER_NAME, SlotInfo.MORE_COMPLIANT_CARDS);
        }
        
        return new SlotInfo(readerDesc, occupiedSlot);
    }

    
    /**
     * A slot counts as compliant when a session starts and token info can be read. p11Exception
     * and ckException are logged and give false, while any other exception propagates to
     * getSlotWithCard.
     */
    private static boolean testTokenCompliance(String dll, int slot) throws Exception
    {
    	LCPROVIDER_PKCS11 lcPKCS11 = null;
    	p11Session pkcs11session = null;
    	try
    	{
	        lcPKCS11 = getLCPKCS11Provider();
	    	pkcs11session = lcPKCS11.startSession(dll, slot);
	    	pkcs11session.getckToken().getTokenInfo();
    		pkcs11session.closeSession();
	    	return true;
    	}
    	catch(p11Exception e)
    	{
    		logger.logApp(3, 
    				"testTokenCompliance failed, skipping slot : " + slot, e);
    		return false;
    	}
    	catch(ckException e)
    	{
    		logger.logApp(3, 
				"testTokenCompliance failed, skipping slot : " + slot, e);
    		return false;
    	}
    }


    

    /**
     * Cards blocked information. Valid only after valid attempt to open p11 session.
     * 
     * @return card blocked flag, USER_FINAL_TRY, USER_PIN_BLOCKED, NO_SPEC_FLAG
     * @throws Exception
     *             in case of failure
     */
    public int getCardBlockedInfo() throws Exception
    {
        // Final try is tested before locked, so a token reporting both flags yields
        // USER_FINAL_TRY.
        ckTokenFlags tokenFlags = lgP11DevMgr.getTokenFlags();

        // CKF_USER_PIN_FINAL_TRY
        if (tokenFlags.isFlag(131072))
        {
            return USER_FINAL_TRY;
        }

        // CKF_USER_PIN_LOCKED
        if (tokenFlags.isFlag(262144))
        {
            return USER_PIN_BLOCKED;
        }
        return NO_SPEC_FLAG;

    }

    /**
     * Determines if pkcs11 dll is installed.
     * 
     * @return true if pkcs11 is available, false otherwise
     */
    public boolean isDeviceInstalled()
    {
        return lgP11DevMgr.isDeviceInstalled();
    }

    /**
     * Returns currently installed cryptoplus library version on success, throws ckException on failure.
     * Returned string will have format XXX.YYY where XXX -> major version and YYY -> minor version number.
     * @return string containing cryptoplus major and minor version
     */
    public String getCryptoplusVersion() throws ckException
    {
    	ckCryptoki cryptoki = lgP11DevMgr.getCryptoki();
    	// Without a loaded cryptoki no version can be read, so this fails with
    	// IllegalStateException rather than ckException.
    	if(cryptoki == null)
    		throw new IllegalStateException("cryptoki cannot be null!!");
    	
        ReaderCapabilities rc = new ReaderCapabilities(cryptoki);
        
        String majorVer = rc.getProperty("library.version.major");
        String minorVer = rc.getProperty("library.version.minor");
        
        // For example, major "2" and minor "10" give "2.10". A property that is absent appears as
        // "null" in the result.
        return String.format("%s.%s", majorVer, minorVer);
    }

    /**
     * Returns serial number of the card.
     * 
     * @return card serial number
     * @throws DevMgrException
     *             in case of failure
     */
    public String getSerialNumber() throws DevMgrException
    {
        return lgP11DevMgr.getSerialNumber();
    }

    /**
     * Returns true if there is application specific command for PIN pad which can be used to change user PIN at the pad
     * on the reader.
     * 
     * @return true or false
     * @throws DevMgrException
     *             encapsulates internal exception thrown by used library
     */
    public boolean hasPinpad() throws DevMgrException
    {
        return lgP11DevMgr.hasPinpad();
    }

    /**
     * Valid for checking current session status. Returns one of following: SESSION_NOT_ESTABLISHED,
     * SESSION_NOT_AUTHENTICATED, SESSION_AUTHENTICATED, SESSION_STATUS_UNKNOWN.
     * This method can not exactly determine, whether session is authenticated or not.
     * 
     * @return current session status
     */
    public int getCurrentSessionStatus()
    {
        p11Session session = lgP11DevMgr.getP11Session();

        //if session is not yet established
        if (session == null)
            return SESSION_NOT_ESTABLISHED;

        if (session != null && !session.hasOpenSession())
            return SESSION_NOT_ESTABLISHED;

        if (session.hasOpenSession() && !session.isLoggedIn())
            return SESSION_NOT_AUTHENTICATED;

        if (session.hasOpenSession() && session.isLoggedIn())
            return SESSION_AUTHENTICATED;

        return SESSION_STATUS_UNKNOWN;
    }
    
    
    public void close() throws Exception
    {
    	try 
    	{
    		// Closing an unopened or null manager does nothing. Any failure is printed and
    		// replaced by the localized close message, so the original exception is not passed on.
    		if(lgP11DevMgr != null)
    			lgP11DevMgr.close();
    	}
    	catch(Exception e) 
    	{
    		e.printStackTrace();
            throw new Exception(resource.getString("applet.error.pkcs11devicemgr.close"));
    	}
    }
    
    
    private static LCPROVIDER_PKCS11 getLCPKCS11Provider() throws Exception
    {
        try 
    	{
        	// Every failure here, including a null instance and Errors, is turned into the same
        	// localized lcproviderinit exception.
        	LCPROVIDER_PKCS11 result = LCPROVIDER_PKCS11.getInstance(false);
        	
        	if(result == null)
        		throw new NullPointerException();
        	
        	return result;
    	}
    	catch (Throwable t) 
    	{
    		t.printStackTrace();
            throw new Exception(resource.getString("applet.error.pkcs11devicemgr.lcproviderinit"));
		}
    }
    
    /**
     * This prefix starts the console messages printed by open() and listCertificates(boolean);
     * subclasses may override it.
     */
    protected String getAppLogHeader() {
    	return "PKCS11DeviceMgr";
    }

}
