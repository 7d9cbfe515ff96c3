package com.mimedex.security.util;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * \brief
 * Parses X.509 distinguished names in format suitable for display or LDAP searching / connecting.
 * DNs composed of the list of RDNs which have the following format - "attribute=value".
 * Double quotes are removed from attribute values. If a token has no '=' sign
 * (e.g. the attribute value contains the comma char), it is appended to the previous attribute value.
 */

public class CDnameParser
{
	/**
	 * Protected so the shared instance in m_classInst is the usual entry point. The parser keeps
	 * no state, so extra instances behave the same.
	 */
	protected CDnameParser() {}

	/**
	* Returns the one and only instance of CDnameParser class.
	* @return the CDnameParser instance.
	*/
	public static CDnameParser getInstance()
	{
		return m_classInst;
	}

	/**
	 * Style of representing of the attribute names in the Distinguished Name.
	 */
	public static final int X500STYLE = 0;

	/**
	 * Style of representing of the attribute names in the Distinguished Name.
	 */
	public static final int LDAPSTYLE = 1;

	/**
	 * Returns an array of all RDN values of the DN.
	 * @param szDN the Distinguished Name.
	 * @param eStyle Distinguished Name style (X500STYLE or LDAPSTYLE).
	 * @return the array containing RDN values of this DN, or <CODE>null</CODE> if there are none.
	 * @throws NullPointerException if DN equals <CODE>null</CODE>
	 */
    public String[] getRDNsFromDN(String szDN, int eStyle)
    {
    	// A null name selects every RDN, in the order convertDN produces for eStyle.
    	return getRDNsFromDN(szDN, null, eStyle);
	}

	/**
	 * Returns an array of values of the RDNs with the given name.
	 * @param szDN the Distinguished Name.
	 * @param szRDNname name of the RDN that specified in X.500 style (e.g "CN"), or <CODE>null</CODE> for all RDNs.
	 * @param eStyle Distinguished Name style (X500STYLE or LDAPSTYLE).
	 * @return the array containing matching RDN values of this DN, or <CODE>null</CODE> if there are none.
	 * @throws NullPointerException if DN equals <CODE>null</CODE>
	 */
	public String[] getRDNsFromDN(String szDN, String szRDNname, int eStyle)
    {
        if (null == szDN)
        	throw new NullPointerException("szDN cannot be null");

        // The DN is reordered to eStyle before splitting, so results follow that order.
        // "C=US,O=Acme,CN=Bob" with LDAPSTYLE yields {"Bob","Acme","US"}.
        RDNCompVector rdns = convertDNtoArray(convertDN(szDN, eStyle));

        Vector retVector = new Vector();

        for ( int i = 0; i < rdns.size(); i++ )
        {
        	if (null != szRDNname)
        	{
	            // Names were uppercased and trimmed during splitting, so "cn" and "CN" both match
	            // here.
	            if( rdns.getElementAt(i).getRDNName().equalsIgnoreCase(szRDNname) )
	            {
	                retVector.addElement(rdns.getElementAt(i).getRDNValue());
	            }
        	}
        	else	// get all RDNs
        	{
        		retVector.addElement(rdns.getElementAt(i).getRDNValue());
        	}
        }

        // No match returns null, never an empty array, so callers must test for null.
        if(0 == retVector.size())
        {
        	return null;
        }

        String[] retStringArr = new String[retVector.size()];
        for(int i=0;i < retVector.size();i++)
        	retStringArr[i] = (String)retVector.elementAt(i);

        return retStringArr;
    }

	/**
	 * Method converts DN string to array of RDNComps.
	 * @param szDN Distinguished Name string.
	 * @throws NullPointerException if the <code>szDN</code> equal to <code>null</code>.
	 * @return DN converted to array of RDNComps.
	 */
	public RDNCompVector convertDNtoArray(String szDN)
	{
        if (null == szDN)
        	throw new NullPointerException("szDN cannot be null");

		RDNCompVector rdns = new RDNCompVector();

		// Every comma splits, including commas inside quotes. Quotes are only stripped, not
		// honoured, and the continuation rule below puts such values back together.
		StringTokenizer tokenizer = new StringTokenizer(szDN, ",");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			int index = token.indexOf('=');
			// A token without '=' continues the previous value. If the very first token has none,
			// there is no previous component and getElementAt(-1) throws.
			if (index==-1)  // illegal string without '='
			{
				// so the last value is composite
				// add this part to the last DN
				RDNComp last = rdns.getElementAt(rdns.size()-1);
				// The comma is restored and quotes removed, but the piece is not trimmed. O="Acme,
				// Inc" splits into O="Acme and ' Inc"' and ends as the value Acme, Inc.
				last.m_rdnValue += ","+token.replaceAll("\"","");
			}
			else
			{
				// Names are uppercased and trimmed, so rebuilt DNs read "CN=Bob,O=Acme" with no
				// spaces after commas.
				String name = token.substring(0, index).toUpperCase().trim();
				// Only the first '=' divides name from value, so a value may itself contain '='.
				String value = token.substring(index + 1).trim().replaceAll("\"","");

				rdns.addElement(name, value);
			}
		}
		return rdns;
	}

	/**
	 * Method converts DN vector to string.
     *@param rdns RDN vector.
     *@param bSwitchOrder - indication whether to switch the order the RDN components.
	 *@throws NullPointerException if the <code>rdns</code> equal to <code>null</code>.
	 *@return converted RDN vector.
	 */
	public String convertArrayToDN(RDNCompVector rdns, boolean bSwitchOrder)
	{
        if (null == rdns)
        	throw new NullPointerException("rdns cannot be null");

		StringBuffer buffer = new StringBuffer();
		// Values are written back without escaping, so a value holding a comma splits again if the
		// output is parsed.
		if (!bSwitchOrder)
		{
		    for (int i = 0; i < rdns.size(); i++)
		    {
		        buffer = buffer.append(rdns.getElementAt(i).getRDNName())
		                        .append('=').append(rdns.getElementAt(i).getRDNValue());
		        if (i < rdns.size() - 1)
		            buffer.append(',');
		    }
		}
		else
		{
            for ( int i = rdns.size() - 1; i >= 0; i-- )
		    {
		        buffer = buffer.append(rdns.getElementAt(i).getRDNName())
		                        .append('=').append(rdns.getElementAt(i).getRDNValue());
		        if ( i > 0 )
                    buffer.append(',');
		    }
		}

		return buffer.toString();
	}

	/**
	 * Converts an entity's distinguished name to the order of the given style.
	 * The order is recognized by the position of the <code>C</code> attribute:
	 * in X.500 style it is the first one, in LDAP style the last one.
	 * A DN with <code>C</code> neither first nor last is returned unchanged.
	 * @param szDname Distinguished name to be converted.
	 * @param eStyle Distinguished Name style (X500STYLE or LDAPSTYLE).
	 * @return DN converted.
	 * @throws NullPointerException if szDname equal <CODE>null</CODE>
	 */
    public String convertDN(String szDname, int eStyle)
    {
        if (null == szDname)
        	throw new NullPointerException("szDname cannot be null");

		RDNCompVector rdns = convertDNtoArray(szDname);
		// An empty DN, or one made only of commas, has no RDNs and comes back as given.
		if (rdns.isEmpty())
		    return szDname;
		// The last position is tested first, so a one-RDN DN such as "C=US" takes this branch,
		// where reversing changes nothing. Only reordered DNs are normalised. A DN returned
		// unchanged keeps its original spacing, quotes and case.
		if (rdns.getElementAt(rdns.size()-1).getRDNName().equalsIgnoreCase("C"))
		{
		    if ( eStyle == LDAPSTYLE )
                return convertArrayToDN(rdns, false);
		    else
                return convertArrayToDN(rdns, true);
		}
		else if (rdns.getElementAt(0).getRDNName().equalsIgnoreCase("C"))
		{
		    if ( eStyle == X500STYLE )
                return convertArrayToDN(rdns, false);
		    else
                return convertArrayToDN(rdns, true);
		}
		else return szDname;
    }

	/**
	 * Returns <CODE>CN</CODE> from the given DN string.
	 * @param szDN DN string to base on.
	 * @return <CODE>CN</CODE> from the given DN, or <CODE>null</CODE> if not found.
	 * @throws NullPointerException if szDN equal <CODE>null</CODE>
	 */
	public String getCNfromDN(String szDN)
	{
        if (null == szDN)
        	throw new NullPointerException("szDN cannot be null");

		StringTokenizer tokenizer = new StringTokenizer(szDN, ",");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			int index = token.indexOf('=');
			if (index==-1) continue;  // illegal string without '='

			String name = token.substring(0, index);
			String value = token.substring(index + 1);
			// Any name containing "cn" matches, in any case and with surrounding spaces. The first
			// match in the DN's own order wins. The value is returned untrimmed, quotes included,
			// and cut at its first comma.
			if (name.toLowerCase().indexOf("cn")!=-1)
				return value;
		}
		return null;
	}

	/**
	 * Returns <CODE>UID</CODE> from the given DN string.
	 * @param szDN DN string to base on.
	 * @return <CODE>UID</CODE> from the given DN, or <CODE>null</CODE> if not found.
	 * @throws NullPointerException if szDN equal <CODE>null</CODE>
	 */
	public String getUIDfromDN(String szDN)
	{
        if (null == szDN)
        	throw new NullPointerException("szDN cannot be null");

		StringTokenizer tokenizer = new StringTokenizer(szDN, ",");
		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			int index = token.indexOf('=');
			if (index==-1) continue;  // illegal string without '='

			String name = token.substring(0, index);
			String value = token.substring(index + 1);
			// Same substring rule as getCNfromDN: any name containing "uid" matches, and the raw
			// value is returned.
			if (name.toLowerCase().indexOf("uid")!=-1)
				return value;
		}
		return null;
	}

	/**
	 * Compares two DNs.
	 * @param firstDN - first distinguished name string.
	 * @param secondDN - second distinguished name string.
	 * @param ignoreCase - indicates whether case of attribute values should be ignored when comparing.
	 * @return <CODE>true</CODE> if DNs are equal, otherwise <code>false</code>.
	 */
    public boolean compareDnames(String firstDN, String secondDN, boolean ignoreCase) 
    {
        if (firstDN == null && secondDN == null)
            return true;

        if ((firstDN == null && secondDN != null) || (firstDN != null && secondDN == null))
            return false;

        // Both sides are put into X.500 order, so "CN=Bob,O=Acme,C=US" equals
        // "C=US,O=Acme,CN=Bob". A DN with no C at either end is not reordered, so its order must
        // match exactly.
        RDNCompVector firstDNVec = convertDNtoArray(convertDN(firstDN, CDnameParser.X500STYLE));

        RDNCompVector secondDNVec = convertDNtoArray(convertDN(secondDN, CDnameParser.X500STYLE));

        if (firstDNVec.size() != secondDNVec.size())
            return false;

        int ARR_LENGTH = firstDNVec.size();
        for (int i = 0; i < ARR_LENGTH; i++) 
        {
        	// Names need no case folding because convertDNtoArray has already uppercased them.
        	// ignoreCase applies to values only.
        	if(!firstDNVec.getElementAt(i).getRDNName().equals(secondDNVec.getElementAt(i).getRDNName()))
        		return false;

            String firstRDNValue = firstDNVec.getElementAt(i).getRDNValue();
            String secondRDNValue = secondDNVec.getElementAt(i).getRDNValue();

            if (ignoreCase)
            {
                if (!firstRDNValue.equalsIgnoreCase(secondRDNValue))
                    return false;
            }
            else
            {
                if (!firstRDNValue.equals(secondRDNValue))
                    return false;
            }
        }

        return true;
    }

	/**
	 * Static class-helper, representing the Relative Distinguished Name component
	 * (it contain pair of fieldName and fieldValue)
	 */
	public static final class RDNComp
	{
		/**
		 * Constructor.
		 * @param rdnName Field name of component.
		 * @param rdnValue Field value of component.
		 */
		public RDNComp(String rdnName, String rdnValue)
		{
			m_rdnName = rdnName;
			m_rdnValue = rdnValue;
		}

		/**
		 * Returns field name of the component.
		 * @return field name of the component
		 */
		public String getRDNName()
		{
			return m_rdnName;
		}

		/**
		 * Returns value of the component.
		 * @return value of the component.
		 */
		public String getRDNValue()
		{
			return m_rdnValue;
		}

		private String m_rdnName;
		private String m_rdnValue;
	}

	/**
	* Static class-helper, representing the Relative Distinguished Names vector.
	*/
	public static final class RDNCompVector extends Vector
	{
		/**
		 * Constructor creates an empty RDNCompVector.
		 */
		public RDNCompVector()
		{
			super();
		}

		/**
		 * Adds new element in the RDNVector.
         *@param szFieldName - Field name of RDNComp.
		 *@param szFieldValue - Field value of RDNComp.
		 */
		public void addElement(String szFieldName, String szFieldValue)
		{
			RDNComp dataelement = new RDNComp(szFieldName,szFieldValue);
			addElement(dataelement);
		}

		/**
		 * Method returns n-th RDN component of the vector.
		 *@param Index Index of the RDNcomp object in vector.
		 *@return n-th element in vector
		 */
		public RDNComp getElementAt(int Index)
		{
			// Inherited add methods accept any object. Anything but an RDNComp makes this cast
			// throw ClassCastException.
			return (RDNComp)elementAt(Index);
		}
	}

	/**
	 * Created when the class loads, so getInstance needs no locking.
	 */
	protected static final CDnameParser m_classInst = new CDnameParser();
}
