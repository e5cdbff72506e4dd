/*
 * Collects typed integer readings and turns them into one Base64 string: an 8-byte little-endian
 * start time followed by 9 bytes per reading. add stamps each reading with its offset from the
 * first reading's time, and getDataAsBase64 joins the start bytes and all readings. Two
 * independent shared instances exist, and reset replaces both, discarding every buffered reading.
 */
package com.tellalio.android.instantheartrate.utils;

import android.util.Base64;

import com.tellalio.android.argus.utils.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class MeasurementEncoder {
	
	private static final String LOG_TAG = "MeasurementEncoder";

	private static MeasurementEncoder encoder;
	private static MeasurementEncoder encoder_legacy;

	private byte[] start;
	private ArrayList<byte[]> readings;
	private ByteBuffer startBuffer;
	private ByteBuffer dataBuffer;
	private long startTime;
	private int timeDiff;
	
	public static final byte TYPE_RAW = 0;

	private MeasurementEncoder() {
		this.start = new byte[8];
		this.readings = new ArrayList<byte[]>(100000);
		this.startBuffer = ByteBuffer.allocate(8);
		this.dataBuffer = ByteBuffer.allocate(9);
		this.startBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.startTime = 0;
	}

	public static MeasurementEncoder instance() {
		if (encoder == null) {
			encoder = new MeasurementEncoder();
		}
		return encoder;
	}

	public static MeasurementEncoder secondInstance() {
		if (encoder_legacy == null) {
			encoder_legacy = new MeasurementEncoder();
		}
		return encoder_legacy;
	}

	/**
	 * The first reading fixes the start time, and later offsets are cast to int: start 1000 and
	 * realTime 1250 store 250.
	 */
	public void add(byte type, int value, long realTime) {
		if (this.readings.size() == 0) {
			this.startBuffer.putLong(realTime);
			this.start = this.startBuffer.array();
			this.startTime = realTime;
		}
		this.timeDiff = (int) (realTime - this.startTime);
		this.dataBuffer.put(type); //1
		this.dataBuffer.putInt(this.timeDiff); //4
		this.dataBuffer.putInt(value); //4
		// array() returns the reused backing store, so it is cloned; the two clears that follow
		// rewind both buffers for the next call.
		this.readings.add(this.dataBuffer.array().clone());
		((Buffer) this.dataBuffer).clear();
		((Buffer) this.startBuffer).clear();
	}

	public static void reset() {
		Log.i(LOG_TAG, "reset()");
		encoder = new MeasurementEncoder();
		encoder_legacy = new MeasurementEncoder();
	}

	public String getDataAsBase64() {
		// Total length is 8 plus 9 per reading, so 3 readings give 35 bytes; with no readings,
		// only the start bytes are encoded.
		byte[] data = new byte[this.start.length + this.readings.size() * 9];
		int i;
		for (i = 0; i < this.start.length; i++) {
			data[i] = this.start[i];
		}
		for (i = 0; i < this.readings.size(); i++) {
			byte[] val = this.readings.get(i);
			for (int j = 0; j < val.length; j++) {
				data[this.start.length + i * 9 + j] = val[j];
			}
		}
		String encoded = "";
		try {
			encoded = Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(LOG_TAG, "could not encode to base64", e);
		}
		return encoded;
	}

}
