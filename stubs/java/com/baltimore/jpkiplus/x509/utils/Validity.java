/*
 * Stand-in for the Baltimore J/PKI Plus toolkit (not available): only the members the project calls.
 */
package com.baltimore.jpkiplus.x509.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * A validity period starting now.
 */
public class Validity
{
    private final Date notBefore;
    private final Date notAfter;

    /**
     * @param years length of the period in years
     */
    public Validity(int years)
    {
        Calendar calendar = Calendar.getInstance();
        notBefore = calendar.getTime();
        calendar.add(Calendar.YEAR, years);
        notAfter = calendar.getTime();
    }

    public Date getNotBefore()
    {
        return notBefore;
    }

    public Date getNotAfter()
    {
        return notAfter;
    }
}
