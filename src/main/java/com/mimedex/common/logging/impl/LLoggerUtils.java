/*
 * Static helpers that turn a severity index and a positive message number into ITO resource keys
 * and log headers, find a short package id from the archive a class was loaded from, and read a
 * setting from a system property or an environment variable. Both ITO builders check the severity
 * against the SEVERITY table and pad the number with zeros to the requested width.
 */
package com.mimedex.common.logging.impl;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;

public class LLoggerUtils {
    /**
     * Builds "severity.number"; for example, severity 2, number 7 and pad 3 give "MAJ_APP.007".
     */
    static final String getITOResourceKey(int severity, int number, int numberPadLength) {
        if (severity < 0 || severity >= SEVERITY.length)
            throw new IllegalArgumentException("unsupported severity - " + severity);

        if (number <= 0)
            throw new IllegalArgumentException("ITO number must be positive - " + number);

        StringBuffer szResourceId = new StringBuffer();

        szResourceId.append(SEVERITY[severity]).append(".");
        szResourceId.append(padWithZero(number, numberPadLength));

        return szResourceId.toString();
    }

    /**
     * Severity 0, number 42 and pad 4 give "ITO:PKI_CRI_APP:0042  ", with two trailing spaces
     * before the message text.
     */
    static final String getITOLogHeader(int severity, int number, int numberPadLength) {
        if (severity < 0 || severity >= SEVERITY.length)
            throw new IllegalArgumentException("unsupported severity - " + severity);

        if (number <= 0)
            throw new IllegalArgumentException("ITO number must be positive - " + number);

        StringBuffer szITOHeader = new StringBuffer();
        final String PKI_APP_NAME = "PKI";

        szITOHeader.append("ITO:").append(PKI_APP_NAME).append("_");
        szITOHeader.append(SEVERITY[severity]).append(":");
        szITOHeader.append(padWithZero(number, numberPadLength)).append("  ");

        return szITOHeader.toString();
    }

    /**
     * Zeros go on the left until the width is reached; a number already that wide, or a width of
     * zero or less, is returned unpadded.
     */
    static final String padWithZero(int nNumber, int nMinWidth) {
        StringBuffer sb = new StringBuffer(new Integer(nNumber).toString());
        while (sb.length() < nMinWidth) {
            sb.insert(0, "0");
        }
        return sb.toString();
    }

    /**
     * Returns null if the protection domain, code source or location is missing.
     */
    static final String getLoggerPackageId(Class clazz) {
        if (clazz == null) {
            throw new NullPointerException("clazz cannot be null");
        }

        String result = null;

        ProtectionDomain domain = clazz.getProtectionDomain();

        if (domain != null) {
            CodeSource source = domain.getCodeSource();

            if (source != null) {
                URL location = source.getLocation();

                if (location != null) {
                    result = location.getFile();

                    if (result != null) {
                        // Only archive locations are shortened: "/lib/foo-core.jar" becomes
                        // "foo-core", while a class directory path is returned as it stands.
                        if ((result.endsWith(".jar")) ||
                                (result.endsWith(".zip"))) {
                            result = new File(result).getName();

                            int dotPos = result.lastIndexOf(".");

                            // A dot at position zero is kept, so a file named ".jar" stays whole.
                            if (dotPos > 0) {
                                result = result.substring(0, dotPos);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public static String getEnvVar(String name, String defaultValue) {
        if (name == null)
            throw new NullPointerException("name cannot be null");

        String result;

        try
        {
            // A system property takes priority over an environment variable of the same name.
            result = System.getProperty(name, null);

            // if no such system property found, try environment variable
            if (result == null)
                result = System.getenv(name);

            // defaultValue is returned when no such property found
            if (result == null)
                result = defaultValue;
        }
        catch (Exception e)
        {
            // If reading the property or the environment variable fails, the error is printed and
            // the default is returned.
            System.out.println("failed to read property or system variable '" + name + "' due to - " + e);
            e.printStackTrace();
            result = defaultValue;
        }

        return result;
    }

    /**
     * The severity argument indexes this array, so the order of its eight entries fixes the
     * meaning of each index.
     */
    private final static String[] SEVERITY = {"CRI_APP", "CRI_SEC", "MAJ_APP", "MAJ_SEC",
            "WAR_APP", "WAR_SEC", "INF_APP", "INF_SEC"};
}
