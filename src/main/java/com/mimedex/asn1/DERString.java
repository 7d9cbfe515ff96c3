/*
 * Implemented by ASN.1 string types that can present their value as a Java String.
 */
package com.mimedex.asn1;

public interface DERString
{
    abstract public String getString();
}
