package com.mimedex.common.logging;

/**
 * A diagnostic context, pushed to a logger to mark the messages of the current thread.
 */
public interface LDC
{
    String getDiagnosticContextString();
}
