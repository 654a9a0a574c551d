/*
 * Checked exception for failures to read or save an image; each constructor only passes its
 * optional message and cause on to Exception.
 */
package com.sydador.biometrics.imageparse;

public class ImageParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ImageParseException() {
	}

	public ImageParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImageParseException(String message) {
		super(message);
	}

	public ImageParseException(Throwable cause) {
		super(cause);
	}
}
