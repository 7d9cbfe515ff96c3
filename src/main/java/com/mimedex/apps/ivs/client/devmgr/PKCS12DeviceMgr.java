package com.mimedex.apps.ivs.client.devmgr;

import com.mimedex.apps.ivs.client.manager.PKIMgrUtils;
import com.mimedex.apps.ivs.client.util.StructCertInfo;
import com.mimedex.apps.ivs.client.util.StructCertInfoList;

import java.security.cert.X509Certificate;

/**
 * Intermediate deviceMangager class for obtaining information (listing certificates) about file system tokens.
 */
public class PKCS12DeviceMgr extends IntermediateDevMgr
{
    private String m_PKCS12Root = null;
    private boolean m_Recursivity = false;
    
    private static PKCS12DeviceMgr m_this;
   
    public PKCS12DeviceMgr() 
    {
    	super();
	}

    
    /**
     * Opens the file system token.
     * @param pkcs12Root file system root directory
     * @param recurseSubDirs whether subdirectories are searched too
     * @throws Exception in case of failure
     */
    public void open(String pkcs12Root, boolean recurseSubDirs) throws Exception
    {
    	if (pkcs12Root == null)
    		throw new NullPointerException("root cannot be null");
    	
    	m_PKCS12Root = pkcs12Root;
    	m_Recursivity = recurseSubDirs;
    }

  
    /** Lists all certificates found on the card.
     * 
     * @param applyFilter
     * @return list of StructCertInfo objects found on card or null if none could be listed
     * @throws Exception in case of failure
     */
    public StructCertInfoList listCertificates(boolean applyFilter) throws Exception
    {
        if(m_PKCS12Root == null)
        {
            throw new Exception("PKCS12DeviceMgr must be opened prior listing certificates");
        }

        StructCertInfoList result = null;
        try
        {
        	StructCertInfoList list = 
				PKIMgrUtils.listPFXCertificates(m_PKCS12Root, m_Recursivity);

        	if(list != null)
        	{
        		result = new StructCertInfoList();

        		for(int i = 0; i < list.size(); i++)
        		{
                    StructCertInfo info = list.get(i);
                    if(applyFilter == false || filter(info))
                    	result.add(info);

        		}
        	}
		} 
        catch (IllegalArgumentException iae)
		{
			// pfx files that can not be read are only reported
			iae.printStackTrace();
		}
        
		return result;
    }
    
    
public X509Certificate[] listCertificates() throws Exception
    {
	  StructCertInfoList certInfoList = listCertificates(false);
	  if (certInfoList == null)
		  return new X509Certificate[0];
	  X509Certificate[] certs = new X509Certificate[certInfoList.size()];
	  for (int i = 0; i < certInfoList.size(); i++)
	  {
		  certs[i] = certInfoList.get(i).getBaseCertificate();
	  }
	  return certs;
    }
  
  public String getPKCS12Root() 
  {
	return m_PKCS12Root;
  }
  
  public static synchronized PKCS12DeviceMgr getInstance()
  {
	  if(m_this == null)
		  m_this = new PKCS12DeviceMgr();
	  
	  return m_this;
  }


	public void close() throws Exception {
		m_PKCS12Root = null;
	}

}
