package com.mimedex.common.logging;

import com.mimedex.common.logging.impl.LStdOutLogger;

/**
 * Hands out the loggers. It is called from static initialisers, so it never throws.
 */
public class LLoggerFactory
{
    public static LLogger getLogger(Class clazz)
    {
        return new LStdOutLogger(clazz != null ? clazz.getName() : "", true, clazz);
    }
}
