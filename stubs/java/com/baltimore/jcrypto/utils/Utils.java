/*
 * Stand-in for the Baltimore JCRYPTO toolkit (not available): only the members the project calls.
 */
package com.baltimore.jcrypto.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class Utils
{
    /**
     * @return the whole content of the file
     */
    public static byte[] loadMessage(String fileName) throws IOException
    {
        return Files.readAllBytes(new File(fileName).toPath());
    }
}
