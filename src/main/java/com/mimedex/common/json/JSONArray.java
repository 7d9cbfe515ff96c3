/*
 * Parses a JSON array of scalar values in the constructor, using one forward cursor, m_Pos, over
 * m_Text. The helpers peek, next, expect and skipSpaces move or check that cursor, while readValue
 * and readString each consume one element. Strings are kept unescaped, other scalars as their
 * source token, and JSON null as a Java null. Nested arrays or objects are rejected as unexpected
 * values. After construction the list is only read through length and getString.
 */
package com.mimedex.common.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array of plain values (strings, numbers, <code>true</code>, <code>false</code>, <code>null</code>), parsed from its text.
 */
public class JSONArray
{
    /**
     * Parsed values in order: a String for strings, numbers and booleans, and null for JSON null.
     */
    private final List m_Values = new ArrayList();
    private final String m_Text;
    /**
     * Index of the next unread character; it is also reported in error messages.
     */
    private int m_Pos;

    /**
     * Parses the text of a JSON array.
     *
     * @throws JSONException if the text is not a JSON array of plain values
     */
    public JSONArray(String text)
    {
        m_Text = text;
        skipSpaces();
        expect('[');
        skipSpaces();
        // An empty array is handled here because the loop below always reads a value first and
        // would reject "[]".
        if (peek() == ']')
        {
            m_Pos++;
        }
        else
        {
            while (true)
            {
                skipSpaces();
                m_Values.add(readValue());
                skipSpaces();
                char c = next();
                if (c == ']')
                    break;
                if (c != ',')
                    throw syntaxError("expected ',' or ']'");
            }
        }
        skipSpaces();
        // Any trailing text that is not whitespace, for example "[1] x", fails the whole parse.
        if (m_Pos < m_Text.length())
            throw syntaxError("text after the end of the array");
    }

    public int length()
    {
        return m_Values.size();
    }

    /**
     * Returns the value at the index as a string; <code>null</code> for a JSON null.
     */
    public String getString(int index)
    {
        if (index < 0 || index >= m_Values.size())
            throw new JSONException("JSONArray[" + index + "] not found.");
        Object value = m_Values.get(index);
        // Numbers and booleans come back as their source text, for example 1.5e3 stays "1.5e3".
        return value != null ? value.toString() : null;
    }

    /**
     * Tells whether a value is missing: <code>null</code> or an empty string.
     */
    public boolean isEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    private Object readValue()
    {
        char c = peek();
        if (c == '"')
            return readString();
        int start = m_Pos;
        // An unquoted token runs up to a comma, a closing bracket or whitespace. An opening '[' or
        // '{' does not stop it, so a nested value becomes one token and fails the checks below;
        // for example "[[1]]" yields the token "[1".
        while (m_Pos < m_Text.length() && ",] \t\r\n".indexOf(m_Text.charAt(m_Pos)) < 0)
            m_Pos++;
        String token = m_Text.substring(start, m_Pos);
        if (token.equals("null"))
            return null;
        // The pattern follows JSON number syntax with no leading zeros and no plus sign, so 007
        // and +1 are rejected.
        if (token.equals("true") || token.equals("false") || token.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
            return token;
        throw syntaxError("unexpected value '" + token + "'");
    }

    private String readString()
    {
        expect('"');
        StringBuffer sb = new StringBuffer();
        while (true)
        {
            char c = next();
            if (c == '"')
                return sb.toString();
            if (c != '\\')
            {
                sb.append(c);
                continue;
            }
            c = next();
            switch (c)
            {
                case 'b': sb.append('\b'); break;
                case 't': sb.append('\t'); break;
                case 'n': sb.append('\n'); break;
                case 'f': sb.append('\f'); break;
                case 'r': sb.append('\r'); break;
                case 'u':
                    // Four hex digits must follow the u. Each escape yields one char, so a
                    // character outside the Basic Multilingual Plane needs two escapes.
                    if (m_Pos + 4 > m_Text.length())
                        throw syntaxError("illegal escape");
                    try
                    {
                        sb.append((char)Integer.parseInt(m_Text.substring(m_Pos, m_Pos + 4), 16));
                    }
                    catch (NumberFormatException e)
                    {
                        throw syntaxError("illegal escape");
                    }
                    m_Pos += 4;
                    break;
                case '"':
                case '\\':
                case '/':
                    sb.append(c);
                    break;
                default:
                    throw syntaxError("illegal escape");
            }
        }
    }

    private void skipSpaces()
    {
        while (m_Pos < m_Text.length() && Character.isWhitespace(m_Text.charAt(m_Pos)))
            m_Pos++;
    }

    private char peek()
    {
        if (m_Pos >= m_Text.length())
            throw syntaxError("unexpected end of text");
        return m_Text.charAt(m_Pos);
    }

    private char next()
    {
        char c = peek();
        m_Pos++;
        return c;
    }

    private void expect(char c)
    {
        if (next() != c)
            throw syntaxError("expected '" + c + "'");
    }

    private JSONException syntaxError(String message)
    {
        return new JSONException(message + " at character " + m_Pos + " of " + m_Text);
    }
}
