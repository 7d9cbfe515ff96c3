package com.mimedex.common.crypto;

import java.util.Vector;

/**
 * An ordered list of <code>DataElement</code>s.
 */
public class DataVector extends Vector
{
    public DataElement getElementAt(int index)
    {
        return (DataElement)elementAt(index);
    }
}
