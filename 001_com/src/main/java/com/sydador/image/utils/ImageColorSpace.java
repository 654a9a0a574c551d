/*
 * Color spaces an image can report, each with a short description readable only within this
 * package.
 */
package com.sydador.image.utils;

public enum ImageColorSpace {
	
	YCC("JPEG and JFIF Color Space"),
	GRAY("Grayscale Images"),
	RGB("Uncompressed Color Image"),
	UNK("Unknown");	
	
	private String description;

	private ImageColorSpace(String description) {
		this.description = description;
	}

	protected String getDescription() {
		return this.description;
	}
}
