/*
 * Buffers readings in two lazily created instances and serialises each buffer for upload. The
 * first add() records an 8-byte little-endian start timestamp. Each reading then becomes 9
 * little-endian bytes: a type byte, an int offset from that start and an int value.
 * getDataAsBase64 joins the header and readings and returns an empty string if encoding fails.
 * reset() replaces both instances, dropping their data.
 */
package com.tellalio.android.common.util;

import com.tellalio.android.common.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class MeasurementEncoder {
	private static final String LOG_TAG = "MeasurementEncoder";
	private static MeasurementEncoder encoder;
	private static MeasurementEncoder encoder_legacy;

	public static final byte TYPE_RAW = 0x00;

	private byte[] start = new byte[8];
	private ArrayList<byte[]> readings = new ArrayList<byte[]>(100000);
	private long startTime;
	private int timeDiff;
	private ByteBuffer startBuffer = ByteBuffer.allocate(8);
	private ByteBuffer dataBuffer = ByteBuffer.allocate(9);

	private MeasurementEncoder() {
		startBuffer.order(ByteOrder.LITTLE_ENDIAN);
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

		startTime = 0;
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

	public void add(byte type, int value, long timestamp) {
		if (readings.size() == 0) {
			startBuffer.putLong(timestamp);
			start = startBuffer.array();
			startTime = timestamp;
		}

		 // Offset from the first reading's timestamp: a first reading at 1000 and this one at 1250
		 // give 250.
		 timeDiff = (int) ( timestamp - startTime );
		dataBuffer.put(type);
		dataBuffer.putInt(timeDiff);
		dataBuffer.putInt(value);
		// Cloned because dataBuffer's backing array is reused. The clear() calls below rewind
		// position so the next add writes from index 0.
		readings.add(dataBuffer.array().clone());

		dataBuffer.clear();
		startBuffer.clear();
	}

	public static void reset() {
		Log.i(LOG_TAG, "reset()");
		encoder = new MeasurementEncoder();
		encoder_legacy = new MeasurementEncoder();
	}

	public String getDataAsBase64() {
		Log.i(LOG_TAG, "getDataAsBase64");

		// Header plus 9 bytes per reading: three readings make 8 + 27 = 35 bytes. With no
		// readings, only the 8-byte header is encoded.
		byte[] data = new byte[start.length + (readings.size() * 9)];

		for (int i = 0; i < start.length; i++) {
			data[i] = start[i];
		}

		for (int i = 0; i < readings.size(); i++) {
			byte[] val = readings.get(i);
			for (int j = 0; j < val.length; j++) {
				data[start.length + ((i * 9) + j)] = val[j];
			}
		}

		String s = "";
		try {
			s = Base64.encodeBytes(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

}
