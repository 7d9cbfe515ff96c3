package com.mimedex.common.logging;

/**
 * The logger used throughout the code. Priorities: 1 debug, 2 info, 3 error, 4 warning, 5 security.
 */
public interface LLogger
{
    /**
     * Converts the parameters of a message pattern before they are formatted.
     */
    public interface ParamConvertor
    {
        Object[] convert(Object[] params);
    }

    boolean isAppEnabledFor(int priority);

    boolean isITOEnabled();

    /**
     * Logs a <code>MessageFormat</code> pattern formatted with the given parameters.
     */
    void logApp(int priority, String resourceKey, Object[] params, Throwable t);

    void logApp(int priority, Object message, Throwable t);

    void logITO(int severity, int itoNumber, Object[] params, Throwable t);

    void logITO(int severity, int itoNumber, Object message, Throwable t);

    void pushDC(LDC context);

    void popDC();

    void popDC(boolean remove);

    LLogger with(ParamConvertor convertor);
}
