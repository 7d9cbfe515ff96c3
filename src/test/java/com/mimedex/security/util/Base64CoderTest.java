/*
 * Tests Base64Coder both as a command-line tool run through main and through decode. These tests
 * cover file round trips, lenient input and the usage text printed for bad arguments.
 */
package com.mimedex.security.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Base64CoderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encodesAndDecodesAFileByteForByte() throws Exception
    {
        // The fixed seed gives the same bytes every run; 1000 is 333·3 + 1, so the last group
        // holds one byte and the output ends with "==".
        byte[] data = new byte[1000];
        new Random(7).nextBytes(data);
        File in = tmp.newFile("in.bin");
        Files.write(in.toPath(), data);
        String out = new File(tmp.getRoot(), "out.b64").getPath();
        String back = new File(tmp.getRoot(), "back.bin").getPath();

        Base64Coder.main(new String[] { "e", in.getPath(), out });
        String text = new String(Files.readAllBytes(new File(out).toPath()), "ASCII");
        // Line breaks are removed before the alphabet check, since the encoded file may be
        // wrapped.
        assertTrue(text.replaceAll("[\r\n]", "").matches("[A-Za-z0-9+/]+=*"));
        Base64Coder.main(new String[] { "d", out, back });

        assertArrayEquals(data, Files.readAllBytes(new File(back).toPath()));
    }

    @Test
    public void aTrailingSpaceAndAShortFirstLineDecodeToTheirBytesOnly() throws Exception
    {
        byte[] abc = "ABC".getBytes("ASCII");
        // Neither the trailing space nor a line break inside a group adds any byte.
        assertArrayEquals(abc, Base64Coder.decode("QUJD "));
        assertArrayEquals(abc, Base64Coder.decode("QU\nJD"));
    }

    @Test
    public void wrongArgumentCountPrintsTheUsage() throws Exception
    {
        // System.out is swapped to capture the usage text and restored in finally, so later tests
        // print normally.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            Base64Coder.main(new String[] { "e", "only-one" });
        }
        finally
        {
            System.setOut(old);
        }
        assertTrue(buf.toString().contains("Base64Coder usage"));
        // With a single file argument, nothing of that name is written into the working directory.
        assertFalse(new File("only-one").exists());
    }
}
