/*
 * Holds an immutable name/value pair of strings; both are set once in the constructor, and null is
 * accepted since nothing checks them.
 */
package com.mimedex.common.crypto;

/**
 * A named field value.
 */
public class DataElement
{
    private final String m_FieldName;
    private final String m_FieldValue;

    public DataElement(String fieldName, String fieldValue)
    {
        m_FieldName = fieldName;
        m_FieldValue = fieldValue;
    }

    public String getFieldName()
    {
        return m_FieldName;
    }

    public String getFieldValue()
    {
        return m_FieldValue;
    }
}
