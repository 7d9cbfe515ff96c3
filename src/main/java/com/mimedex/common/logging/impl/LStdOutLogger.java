/*
 * Writes log messages to standard output, each line prefixed with a timestamp, and prints any
 * throwable's stack trace after it. Parameterised calls first pass their argument array through
 * the current ParamConvertor. They then format it with MessageFormat or as a parenthesised list
 * before reaching the single output method logApp(int, Object, Throwable). Diagnostic contexts are
 * kept in a static map shared by all instances and keyed by the calling thread's hash code.
 */
package com.mimedex.common.logging.impl;

import com.mimedex.common.logging.LDC;
import com.mimedex.common.logging.LLogger;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LStdOutLogger implements LLogger
{
    /**
     * Replaced by with(); it starts as the default convertor, which returns the params array it is
     * given.
     */
    private ParamConvertor m_ParConv;

    public LStdOutLogger(String name, boolean appendPKICategory, Class clazz)
    {
        if (name == null)
            throw new NullPointerException("logger name cannot be null");

        try
        {
            m_ParConv = ParamConvertors.DEFAULT_PARCONV;
        }
        catch (Throwable e)
        {
            System.out.println("Failed to init param convertor.");
            e.printStackTrace();
        }
    }

    public boolean isAppEnabledFor(int priority)
    {
        return true;
    }

    public boolean isITOEnabled()
    {
        return false;
    }

    public void logApp(int priority, String resourceKey, Object[] params, Throwable t)
    {
        // The resource key is used directly as the MessageFormat pattern, e.g. "user {0} left"
        // with params ["bob"] logs "user bob left".
        logApp(priority, MessageFormat.format(resourceKey, m_ParConv.convert(params)), t);
    }

    public void logApp(int priority, Object message, Throwable t)
    {
        // Locking System.out serialises use of the shared static SimpleDateFormat and keeps lines
        // from concurrent callers whole; the stack trace itself goes to standard error.
        synchronized (System.out) 
        {
            System.out.println(String.format("%s - %s", dateFormat.format(new Date()), message));
            if (t != null)
            {
                t.printStackTrace();
            }
        }
    }

    public void logITO(int severity, int itoNumber, Object[] params, Throwable t)
    {
        // Params become a suffix such as " (a, b)", or " ()" when null or empty, before the ITO
        // header is put in front.
        logITO(severity, itoNumber, getParams(m_ParConv.convert(params)), t);
    }

    public void logITO(int severity, int itoNumber, Object message, Throwable t)
    {
        logApp(0, (new StringBuffer()
                            .append(LLoggerUtils.getITOLogHeader(severity, itoNumber, 4))
                            .append(message.toString()).toString()), t);
    }

    public void pushDC(LDC context)
    {
        // A null context is stored as an empty string; a second push from the same thread replaces
        // the first, since the map holds one entry per thread key.
        m_DiagContexts.put(getCurrentThreadID(), (context != null) ? context.getDiagnosticContextString() : "");
    }

    public void popDC()
    {
        popDC(true);
    }

    public void popDC(boolean remove)
    {
        String currentThreadId = getCurrentThreadID();

        m_DiagContexts.remove(currentThreadId);
    }

    public LLogger with(ParamConvertor convertor)
    {
        // Null resets to the default convertor; the change applies to every later call on this
        // instance.
        if (convertor == null)
            convertor = ParamConvertors.DEFAULT_PARCONV;
        m_ParConv = convertor;
        return this;
    }

    private static final String getCurrentThreadID()
    {
        return String.valueOf(Thread.currentThread().hashCode());
    }

    private String getParams(Object[] params)
    {
        int i = 0;
        StringBuffer s = new StringBuffer();

        s.append(" (");
        if (params != null)
        {
            while (i < params.length)
            {
                s.append(params[i++]);
                if (i < params.length)
                    s.append(", ");
            }
        }
        s.append (")");
        return s.toString();
    }
    
    private static final Map m_DiagContexts = Collections.synchronizedMap(new HashMap());

    private static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S", Locale.ENGLISH);
}
