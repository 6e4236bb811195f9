/*
 * Checked exception built from either an underlying cause or a plain message string.
 */
package com.velvetor.busbuddy;

public class YellowException extends Exception {

	private static final long serialVersionUID = 7031470937337749647L;

	public YellowException(Throwable cause) {
		super(cause);
	}

	public YellowException(String value) {
		super(value);
	}
}
