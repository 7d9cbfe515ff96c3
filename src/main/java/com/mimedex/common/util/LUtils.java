package com.mimedex.common.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Common static helpers: whole-file reading and writing, hexadecimal output.
 */
public class LUtils
{
    /** Load entire file. */
    public static byte[] loadMessage(String filename) throws IOException {
      File file = new File(filename);
      if (!file.exists()) {
        throw new IOException("file does not exist - "+filename);
      }
      RandomAccessFile raf = new RandomAccessFile(filename, "r");
      byte []filedata = new byte[(int)raf.length()];
      try {
        raf.read(filedata);
      }
      catch(IOException e) {
          if ( raf!=null ) {
             raf.close();
          }
          throw e;
      }
      raf.close();
      return filedata;
    }

    /** Save entire file. */
    public static void saveMessage(byte[] filedata, String filename) throws IOException {
      File file = new File(filename);
      if (file.exists()) {
        file.delete();
      }
      RandomAccessFile raf = new RandomAccessFile(filename, "rw");
      try {
        raf.write(filedata, 0, filedata.length);
      }
      catch(IOException e) {
          if ( raf!=null ) {
             raf.close();
          }
          throw e;
      }
      raf.close();
    }

    /**
     * Returns the bytes as upper-case hexadecimal digits, without separators.
     */
    public static String toHexString(byte[] data)
    {
        return bytesToHex(data, "", true);
    }

    /**
     * Returns the bytes as hexadecimal digits, each byte's two digits divided from the next by the separator.
     *
     * @param upperCase true for the digits A-F, false for a-f
     */
    public static String bytesToHex(byte[] data, String separator, boolean upperCase)
    {
        if (data == null)
            return null;

        final char[] digits = (upperCase ? "0123456789ABCDEF" : "0123456789abcdef").toCharArray();
        StringBuffer sb = new StringBuffer(data.length * (2 + separator.length()));
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                sb.append(separator);
            sb.append(digits[(data[i] >> 4) & 0x0F]).append(digits[data[i] & 0x0F]);
        }
        return sb.toString();
    }
}
