/*
 * Write parameters carrying a WSQ bit rate, comment strings and pixels per inch. Until set they
 * hold NaN, null and -1; the setters store values as given, the list by reference, with no checks.
 */
package com.sydador.biometrics.wsqparse;

import java.util.List;
import java.util.Locale;

import javax.imageio.ImageWriteParam;

public class WSQImageWriteParam extends ImageWriteParam {
	private float bitRate = Float.NaN;
	private List<String> comments = null;
	private int ppi = -1;
	public WSQImageWriteParam(Locale locale) {
		super(locale);
	}

	public float getBitRate() {
		return bitRate;
	}

	public List<String> getComments() {
		return comments;
	}

	public int getPpi() {
		return ppi;
	}

	public void setBitRate(float bitRate) {
		this.bitRate = bitRate;
	}

	public void setComments(List<String> comments) {
		this.comments = comments;
	}

	public void setPpi(int ppi) {
		this.ppi = ppi;
	}

}
