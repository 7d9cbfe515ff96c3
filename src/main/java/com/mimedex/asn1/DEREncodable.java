/*
 * Lets an object supply its DER form as a DERObject.
 */
package com.mimedex.asn1;

public interface DEREncodable
{
    public abstract DERObject getDERObject();
}
