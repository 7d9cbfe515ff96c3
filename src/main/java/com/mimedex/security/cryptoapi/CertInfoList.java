/*
 * Keeps CertInfo entries in insertion order in a Vector and reads them back by position. Callers
 * count entries with getNumCertInfos, then fetch each one by index.
 */
package com.mimedex.security.cryptoapi;

import java.util.Vector;

public class CertInfoList 
{

    public void addCertInfo (CertInfo certInfo)
    {
        m_objectList.addElement(certInfo);
    }

    public void addCertInfo (byte[] certBytes, String szProvider)
    {
        CertInfo certInfo = new CertInfo(certBytes, szProvider);
        m_objectList.addElement(certInfo);
    }

    /**
     * No overload takes a reader name, so such entries must be built first and passed to
     * addCertInfo(CertInfo).
     */
    public void addCertInfo (String szContainer, byte[] certBytes, int nReaderIndex)
    {
        CertInfo certInfo = new CertInfo(szContainer, certBytes, nReaderIndex);
        m_objectList.addElement(certInfo);
    }

    
    public int getNumCertInfos ()
    {
        return m_objectList.size();
    }

    public CertInfo getCertInfoAt (int nIndex)
    {
        // Valid indexes run from 0 to getNumCertInfos() - 1. Any other index makes elementAt
        // throw.
        return (CertInfo)m_objectList.elementAt(nIndex);
    }

    private Vector m_objectList = new Vector();
}
