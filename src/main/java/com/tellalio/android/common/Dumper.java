/*
 * Builds a JSON diagnostic report from device build fields, app identifiers, camera parameters and
 * an exception. The three-argument dump gathers the device and app fields, then calls
 * dump(Camera.Parameters) for the camera section and parseException for the stack. The camera
 * section splits into the parameters' current values and the values the hardware supports. The
 * list and size helpers turn camera lists into JSON arrays and sizes into text. Failures are
 * caught and printed, so callers get a partly filled object rather than an exception.
 */
package com.tellalio.android.common;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.tellalio.android.common.util.Device;
import com.tellalio.android.common.util.SessionEventLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dumper {
	/**
	 * Keys are filled in order inside one try. If a call throws (for example a Device lookup), the
	 * keys already put stay and the later ones are missing. A JSONObject is returned in every
	 * case. A null p or e still works, because both helpers guard against it.
	 */
	public static JSONObject dump(Camera.Parameters p, Exception e, Context c) {
		JSONObject jobj = new JSONObject();
		
		try {
			jobj.put("manufacturer", Build.MANUFACTURER);
			jobj.put("device", Build.DEVICE);
			jobj.put("model", Build.MODEL);
			jobj.put("os_version", Build.VERSION.RELEASE);
			jobj.put("device_id", Device.id(c));
			jobj.put("client_id", Device.packageName(c));
			jobj.put("version", Device.version(c));
			jobj.put("camera", Dumper.dump(p));
			jobj.put("stack", Dumper.parseException(e));
			// Reads the session logger's counter stored under the literal key "Camera.open()", so
			// it only matches code that logs under that exact string.
			jobj.put("camera_open_calls", SessionEventLogger.get(c).getCount("Camera.open()"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return jobj;
	}
	
	/**
	 * Entries come in this order: the exception's toString, then its message, then one string per
	 * stack frame. Throwable.toString already contains a non-null message, so the message usually
	 * appears twice.
	 */
	public static JSONArray parseException(Exception e) {
		JSONArray jarr = new JSONArray();
		
		// Two separate try blocks, so a failure reading the summary does not stop the frames being
		// added. A null e makes both blocks throw and be caught, which gives an empty array.
		try {
			String cause = e.toString();
			if (cause != null) {
				jarr.put(cause);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			String message = e.getMessage();
			if (message != null) {
				jarr.put(message);
			}
			
			StackTraceElement[] elements = e.getStackTrace();
			for (StackTraceElement s: elements) {
				jarr.put(s.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return jarr;
	}
	
	/**
	 * Returns {"current": {...}, "available": {...}}. With a null p, "current" stays empty, but
	 * "available" may still be filled by opening the camera.
	 */
	public static JSONObject dump(Camera.Parameters p) {
		JSONObject jobj = new JSONObject();

		try {
			// Current
			JSONObject current = new JSONObject();
			
			if (p != null) {
				try {
					current.put("antibanding", p.getAntibanding());
					current.put("color_efect", p.getColorEffect());
					current.put("flash_mode", p.getFlashMode());
					current.put("focus_mode", p.getFocusMode());
					current.put("jpeg_quality", p.getJpegQuality());
					current.put("jpeg_thumbnail_quality", p.getJpegThumbnailQuality());
					current.put("jpeg_thumbnail_size", Dumper.sizeToString(p.getJpegThumbnailSize()));
					current.put("picture_format", p.getPictureFormat());
					current.put("picture_size", Dumper.sizeToString(p.getPictureSize()));
					current.put("preview_frame_rate", p.getPreviewFrameRate());
					current.put("preview_size", Dumper.sizeToString(p.getPreviewSize()));
					current.put("scene_mode", p.getSceneMode());
					current.put("white_balance", p.getWhiteBalance());
				} catch (Exception e) {
					current.put("current_exception", Dumper.parseException(e));
				}
			}
			
			jobj.put("current", current);

			// Available
			if (p == null) {
				try {
					Camera camera = Camera.open();
					try {
						p = camera.getParameters();
					} finally {
						camera.release();
					}
				} catch (Exception e) { }
			}

			JSONObject available = new JSONObject();
			
			if (p != null) {
				try {
					available.put("supported_antibanding", Dumper.getStringAsArray(p.getSupportedAntibanding()));
					available.put("supported_flash_modes", Dumper.getStringAsArray(p.getSupportedFlashModes()));
					available.put("supported_focus_modes", Dumper.getStringAsArray(p.getSupportedFocusModes()));
					available.put("supported_picture_formats", Dumper.getIntegerAsArray(p.getSupportedPictureFormats()));
					available.put("supported_picture_sizes", Dumper.getSizeAsArray(p.getSupportedPictureSizes()));
					available.put("supported_preview_frame_rates", Dumper.getIntegerAsArray(p.getSupportedPreviewFrameRates()));
					available.put("supported_preview_sizes", Dumper.getSizeAsArray(p.getSupportedPreviewSizes()));
					available.put("supported_white_balance", Dumper.getStringAsArray(p.getSupportedWhiteBalance()));
				} catch (Exception e) {
					available.put("available_exception", Dumper.parseException(e));
				}
			}
			
			jobj.put("available", available);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jobj;
	}
	
	/**
	 * A null list gives an empty array, and null elements are skipped.
	 */
	public static JSONArray getStringAsArray(List<String> s) {
		JSONArray jarr = new JSONArray();
		
		if (s != null) {
			for (String v: s) {
				if (v != null) {
					jarr.put(v);
				}
			}
		}
		
		return jarr;
	}
	
	/**
	 * Unlike the string and size helpers, elements are put without a null check.
	 */
	public static JSONArray getIntegerAsArray(List<Integer> i) {
		JSONArray jarr = new JSONArray();
		
		if (i != null) {
			for (Integer v: i) {
				jarr.put(v);
			}
		}
		
		return jarr;
	}
	
	public static JSONArray getSizeAsArray(List<Camera.Size> s) {
		JSONArray jarr = new JSONArray();
		
		if (s != null) {
			for (Camera.Size v: s) {
				if (v != null) {
					jarr.put(Dumper.sizeToString(v));
				}
			}
		}
		
		return jarr;
	}
	
	/**
	 * Formats as "width,height", for example 640 by 480 becomes "640,480". A null size becomes
	 * "none".
	 */
	public static String sizeToString(Camera.Size s) {
		return (s != null) ? new StringBuilder(String.valueOf(s.width)).append(",").append(s.height).toString() : "none";
	}
}
