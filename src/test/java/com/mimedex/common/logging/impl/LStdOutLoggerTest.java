/*
 * Checks that the stdout logger writes an ITO message whose parameter array holds a null, by
 * sending System.out to a buffer and restoring it afterwards.
 */
package com.mimedex.common.logging.impl;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LStdOutLoggerTest
{
    @Test
    public void anITOMessageWithANullParameterIsWritten() throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the buffer before the buffer is read.
        System.setOut(new PrintStream(buf, true));
        try
        {
            new LStdOutLogger("test", true, null).logITO(1, 7, new Object[] { "card", null }, null);
        }
        finally
        {
            // Restored in finally, so a failing log call does not leave later tests printing into
            // the buffer.
            System.setOut(old);
        }
        // The message number 7 is padded to four digits, and the parameters follow in parentheses
        // with the null shown as "null".
        assertTrue(buf.toString(), buf.toString().contains("0007   (card, null)"));
    }
}
