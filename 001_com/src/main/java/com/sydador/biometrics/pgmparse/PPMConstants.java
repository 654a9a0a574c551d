/*
 * Netpbm format numbers for the magic digits P1 to P6; PPM_FORMAT names them in the same order, so
 * number 5 maps to index 4, "PGM_RAW".
 */
package com.sydador.biometrics.pgmparse;

public interface PPMConstants {
	
	public static final int PBM_ASCII = 1;
	public static final int PGM_ASCII = 2;
	public static final int PPM_ASCII = 3;
	
	public static final int PBM_RAW = 4;
	public static final int PGM_RAW = 5;
	public static final int PPM_RAW = 6;

	
	public static final String[] PPM_FORMAT = {"PBM_ASCII","PGM_ASCII","PPM_ASCII",
							"PBM_RAW","PGM_RAW","PPM_RAW"};
	
}
