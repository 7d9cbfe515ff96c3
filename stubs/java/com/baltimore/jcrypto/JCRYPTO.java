/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto;

/**
 * Version information of the toolkit.
 */
public class JCRYPTO
{
    /**
     * @return the version of the provider that stands in for JCRYPTO
     */
    public static String getVersion()
    {
        return String.valueOf(new com.baltimore.jcrypto.provider.JCRYPTO().getVersion());
    }
}
