/*
 * Collects rows of Y, U and V byte sums plus a time in one lazily created shared instance. It
 * exports those rows as comma-separated text or as Base64 of that text, and clear() empties the
 * rows.
 */
package com.tellalio.android.common.util;

import java.util.ArrayList;

public class FingerDetection {
	private static FingerDetection instance;

	private ArrayList<long[]> yuvSamples = new ArrayList<long[]>(1000);

	private FingerDetection() {
	}

	public static FingerDetection get() {
		if (instance == null) {
			instance = new FingerDetection();
		}

		return instance;
	}

	public static long extractUSum(byte[] bytes) {
		// Sums every fourth byte from two thirds of the array to its end. For example, a 600-byte
		// array reads indices 400, 404, ... 596, and the V sum starts one byte later.
		return extractSum(bytes, bytes.length * 4 / 6, bytes.length, 4);
	}

	public static long extractVSum(byte[] bytes) {
		return extractSum(bytes, (bytes.length * 4 / 6) + 1, bytes.length, 4);
	}

	private static long extractSum(byte[] bytes, int start, int end, int step) {
		long sum = 0;
		for (int i = start; i < end; i += step) {
			// Masking with 0xFF adds each byte as 0 to 255 rather than as a signed value.
			sum += bytes[i] & 0xFF;
		}

		return sum;
	}

	public void addTestYUV(long Y, long U, long V, long time) {
		yuvSamples.add(new long[] { Y, U, V, time });
	}

	public String getAsCsv() {
		StringBuilder sb = new StringBuilder();
		// Writes one line per row in Y,U,V,time order, each ending in a newline.
		for (int i = 0; i < yuvSamples.size(); i++) {
			long[] val = yuvSamples.get(i);
			for (int j = 0; j < val.length; j++) {
				sb.append(val[j]);
				if (j < val.length - 1) {
					sb.append(",");
				}
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	public String getAsBase64() {
		return Base64.encodeBytes(getAsCsv().getBytes());
	}

	public void clear() {
		yuvSamples.clear();
	}
}
