package com.sydador.biometrics.wsqparse;

import java.util.List;
import java.util.Map;

/**
 * Interface that represents WSQ decoding result
 */
public interface WsqDecoderResult {
	/**
	 * Retrieve the image.  An {UnsupportedOperationException} may
	 * be thrown if the image was not decoded
	 * @return The Bitmap that is the reconstructed image
	 */
	public Bitmap getBitmap();

	/**
	 * Retrieve the width
	 * @return The width
	 */
	public int getWidth();
	
	/**
	 * Retrieve the height
	 * @return The height
	 */
	public int getHeight();
	
	/**
	 * Retrieve the pixels per inch
	 * @return the ppi
	 */
	public int getPpi();
	
	/**
	 * Retrieve the depth in bits per pixel
	 * @return  The depth in bits per pixel
	 */
	public int getDepth();
	
	/**
	 * Retrieve the lossy flag for this image
	 * @return The lossy flag for this image
	 */
	public int getLossyflag();
	
	/**
	 * Retrieve the scanner black reference <code>r<sub>1</sub></code>
	 * @return <code>r<sub>1</sub></code>
	 */
	public int getScannerBlack();
	
	/**
	 * Retrieve the scanner white reference <code>r<sub>2</sub></code>
	 * @return <code>r<sub>2</sub></code>
	 */
	public int getScannerWhite();
	
	/**
	 * Retrieve additional information about the reconstructed image
	 * @return A List of additional information as formatted Strings
	 */
	public List<String> getComments();
	
	/**
	 * Retrieve a Map of NISTCOM comment data
	 * @return A Map of NISTCOM comment data
	 */
	public Map<String, String> getNistComments();
	
	/**
	 * Retrieve debugging information about the reconstructed image
	 * @return Debugging information about the reconstructed image
	 */
	public WsqDecoderDebugInfo getDebugInfo();
	
	/**
	 * Retrieve the length.  This is equivalent to width times height
	 * @return The length of the image (width times height)
	 */
	public int getLength();

	/**
	 * Retrieve the WSQ <code>MShift</code> header value
	 * @return The WSQ <code>MShift</code> header value
	 */
	public float getMShift();
	
	/**
	 * Retrieve the WSQ <code>RScale</code> header value
	 * @return The WSQ <code>RScale</code> header value
	 */
	public float getRScale();
	
	/**
	 * Retrieve the WSQ <code>Complex-scmrl</code> header value
	 * @return The WSQ <code>Complex-scmrl</code> header value
	 */
	public int getEncoder();
	
	/**
	 * Retrieve the WSQ <code>Ver</code> header value
	 * @return The WSQ <code>Ver</code> header value
	 */
	public int getSoftware();
}
