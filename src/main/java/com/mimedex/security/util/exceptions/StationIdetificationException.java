/*
 * Exception type that carries both a message and a cause.
 */
package com.mimedex.security.util.exceptions;

public class StationIdetificationException extends Exception {
	public StationIdetificationException(String message, Throwable cause) {
		super(message, cause);
	}

}
