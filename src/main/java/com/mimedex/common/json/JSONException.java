package com.mimedex.common.json;

/**
 * Thrown when a JSON text cannot be parsed or a value is not of the type asked for.
 */
public class JSONException extends RuntimeException
{
    public JSONException(String message)
    {
        super(message);
    }
}
