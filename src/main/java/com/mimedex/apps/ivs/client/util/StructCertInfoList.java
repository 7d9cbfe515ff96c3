/*
 * Ordered, growable list of StructCertInfo objects backed by a Vector, with an in-place sort by
 * case-insensitive common name.
 */
package com.mimedex.apps.ivs.client.util;

import java.util.Vector;

public class StructCertInfoList
{
    public StructCertInfoList()
    {
    }

    public void add(StructCertInfo certInfo)
    {
        list.addElement(certInfo);
    }

    public StructCertInfo get(int index)
    {
        return (StructCertInfo)list.elementAt(index);
    }

    public int size()
    {
        return list.size();
    }

    /**
     * Exchange sort over an index map with O(n²) comparisons: for each pair i<j the entries are
     * swapped when name i sorts after name j. On equal names they are also swapped when both carry
     * certificates and i does not expire before j, so equal names end up in ascending expiry
     * order. For example, "beta" and "Alpha" compare as "BETA" > "ALPHA" and swap. Throws
     * NullPointerException if any common name is null.
     */
    public void sort()
    {
        int map[] = new int[size()];
        for(int i = 0; i < map.length; i++)
            map[i] = i;

        for(int i = 0; i < map.length - 1; i++)
        {
            for(int j = i + 1; j < map.length; j++)
            {
                StructCertInfo si = (StructCertInfo)list.elementAt(map[i]);
                StructCertInfo sj = (StructCertInfo)list.elementAt(map[j]);
                int result = si.getCommonName().toUpperCase().compareTo(sj.getCommonName().toUpperCase());
                if(result > 0 || result == 0 && si.getBaseCertificate() != null && sj.getBaseCertificate() != null)
                {
                    if(result != 0 || !si.getBaseCertificate().getNotAfter().before(sj.getBaseCertificate().getNotAfter()))
                    {
                        int itmp = map[i];
                        map[i] = map[j];
                        map[j] = itmp;
                    }
                }
            }
        }

        Vector tmp = new Vector();
        for(int i = 0; i < map.length; i++)
            tmp.addElement(list.elementAt(map[i]));
        // Replaces the list with a new Vector, so a reference to the old Vector still shows the
        // unsorted order.
        list = tmp;
    }

    protected Vector list = new Vector();
}
