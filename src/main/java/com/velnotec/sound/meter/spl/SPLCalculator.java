/*
 * Thin static wrappers that compute a sound pressure level in a native library, from 16-bit
 * samples or from raw bytes with a channel count and calibration value.
 */
package com.velnotec.sound.meter.spl;

public class SPLCalculator {

	private static final double P0 = 2e-05;

	static {
		System.loadLibrary("SPLCalculator");
	}

	public static double calcSPL(short[] buffer, double caliberation) {
		return nativeCalc(buffer, caliberation);
	}

	public static double calcSPL(byte[] buffer, int channels, double caliberation) {
		return nativeCalcByte(buffer, channels, caliberation);
	}

	private static native double nativeCalc(short[] buffer, double caliberation);

	private static native double nativeCalcByte(byte[] buffer, int channels,
			double caliberation);

}
