/*
 * Keeps one CryptoDevice per key-container name in a Hashtable: devices are added once, looked up
 * by name, and on invalidation removed from the table and then closed.
 */
package com.mimedex.apps.ivs.client.util;

import com.mimedex.security.device.CryptoDevice;

import java.util.Enumeration;
import java.util.Hashtable;

public class CryptoDeviceCache {

    public CryptoDeviceCache()
    {
    }

    public boolean addCryptoDevice(String szKeyCont, CryptoDevice pCryptDev)
    {
    	// An existing entry is never replaced, so a second add under the same name returns false
    	// and keeps the first device.
    	Object o = m_CryptoDevices.get(szKeyCont);
        if (o != null)
            return false;
        m_CryptoDevices.put(szKeyCont, pCryptDev);
        return true;
    }

    public CryptoDevice findCryptoDevice(String szKeyCont)
    {
    	return (CryptoDevice) m_CryptoDevices.get(szKeyCont);
    }

    public boolean invalidateCryptoDevice(String szKeyCont)
    {
    	// Removal happens first, so if close fails below, the entry is still gone and false is
    	// returned.
    	CryptoDevice cd = (CryptoDevice) m_CryptoDevices.remove(szKeyCont);	
        try
        {
        	if (cd == null)
        		return false;
        
        	cd.close();
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public boolean invalidateAll()
    {
        Enumeration e = m_CryptoDevices.keys();
        while(e.hasMoreElements())
        {
            String szKeyCont = (String)e.nextElement();
            // Close failures are caught per device, so every key is visited and the method returns
            // true regardless.
            invalidateCryptoDevice(szKeyCont);
        }
        return true;
    }

    public boolean isEmpty()
    {
        return m_CryptoDevices.isEmpty();
    }

    private Hashtable m_CryptoDevices = new Hashtable();
}
