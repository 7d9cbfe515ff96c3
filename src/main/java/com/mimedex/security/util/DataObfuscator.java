package com.mimedex.security.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * <p>
 * Defines abstract component to offer offline obfuscation of passwords, which should not placed in clear form.
 */

public abstract class DataObfuscator {

	/**
	 * Obfuscates the <code>data</code>.
	 * @param data data to obfuscate
	 * @return data obfuscated
	 */
	public abstract byte[] obfuscate(byte[] data) throws Exception;

	/**
	 * Unobfuscates the <code>data</code>.
	 * @param data data to unobfuscate
	 * @return data unobfuscated
	 */
	public abstract byte[] unobfuscate(byte[] data) throws Exception;

	/**
	 * Unobfuscates one data type of these <code>password</code>, <code>fileName</code> or <code>streamName</code>.
	 * @param password clear (obfuscated) password, or <code>null</code>
	 * @param fileName filename of clear (obfuscated) password, or <code>null</code>
	 * @param streamName resource stream of clear (obfuscated) password, or <code>null</code>
	 * @return data unobfuscated
	 * @see #unobfuscateStringOrFileOrStream(String,String,String, Exception)
	 */
	public byte[] unobfuscateStringOrFileOrStream(String password, String fileName, String streamName) throws Exception {		
		return unobfuscateStringOrFileOrStream(password,fileName,streamName,new IllegalArgumentException("Password, filename, streamName are null or not resolved!"));
	}

	/**
	 * Unobfuscates one data type of these <code>password</code>, <code>fileName</code> or <code>streamName</code>.
	 * @param password clear (obfuscated) password, or <code>null</code>
	 * @param fileName filename of clear (obfuscated) password, or <code>null</code>
	 * @param streamName resource stream of clear (obfuscated) password, or <code>null</code>
	 * @param nothingResolvedException exception thrown when no data is resolved, or <code>null</code> to return <code>null</code> instead
	 * @return data unobfuscated
	 */
	public <E extends Exception>  byte[] unobfuscateStringOrFileOrStream(String password, String fileName, String streamName, E nothingResolvedException) throws E {		
		byte[] result;
		
		try {
			if ( password != null ) {
				result = unobfuscateString(password);
			} else
			if ( fileName != null ) {
				result = unobfuscateFile(fileName);
			} else 
			if ( streamName != null ) {
				result = unobfuscateStream(streamName);
			} else {
				result = null;
			}
		}
		
		// wrap this problem to non-declared one		
		catch (Exception e) {
			throw new IllegalStateException("obfuscator failed to unobfuscate due to - " + e, e);
		}
		
		if ( result != null ) {
			return result;
		} else {
			// neither password nor file nor stream is defined -> data not resolved
			if (nothingResolvedException != null) {
				throw (E) nothingResolvedException.fillInStackTrace();
			}
			
			// return null as nothing was resolved.
			return null;
		}
	}

	
	/**
	 * Unobfuscates a clear (obfuscated) <code>password</code>.
	 * @param password clear (obfuscated) password
	 * @return data unobfuscated
	 */
	public byte[] unobfuscateString(String password) throws Exception {		
		if (password == null)
			throw new NullPointerException("password cannot be null");

		try {
			return unobfuscate(password.getBytes("ASCII"));
		// wrap this problem to non-declared one				
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("failed to decode password", e);
		}
	}

	/**
	 * Unobfuscates data from specified <code>fileName</code>.
	 * @param fileName filename of clear (obfuscated) password
	 * @return data unobfuscated
	 */
	public byte[] unobfuscateFile(String fileName) throws Exception {		
		if (fileName == null)
			throw new NullPointerException("fileName cannot be null");
		
		try {
			FileInputStream in = new FileInputStream(fileName);
			try {
				return unobfuscate(readFromStream(in)) ;
			} finally {
				in.close();
			}

		// wrap this problem to non-declared one
		} catch (IOException e) {
			throw new IllegalArgumentException("failed to read from file - " + fileName, e);
		}
	}

	/**
	 * Unobfuscates data from specified <code>streamName</code>.
	 * @param streamName resource stream of clear (obfuscated) password
	 * @return data unobfuscated
	 */
	public byte[] unobfuscateStream(String streamName) throws Exception {		
		if (streamName == null)
			throw new NullPointerException("streamName cannot be null");

		InputStream in = getClass().getResourceAsStream(streamName);
		if ( in == null) {
			// wrap this problem to non-declared one
			throw new IllegalArgumentException("missing resource stream - " + streamName);
		}
		
		try {				
			try {
				return unobfuscate(readFromStream(in)) ;
			} finally {
				in.close();
			}

		// wrap this problem to non-declared one
		} catch (IOException e) {
			throw new IllegalArgumentException("failed to read from stream - " + streamName, e);
		}
	}
	
	/**
	 * Reads all data from specified <code>stream</code>.
	 * @param stream stream to read
	 * @return loaded data
	 * @exception IOException
	 */
	private static final byte[] readFromStream(InputStream stream) throws IOException {		
		if (stream == null)
			throw new NullPointerException("stream cannot be null");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[100];
			int len;
			while ((len = stream.read(buf)) > -1) {
				baos.write(buf, 0, len);
			}
			
			return baos.toByteArray();
								
		} finally {
			baos.close();
		}
	}

}
