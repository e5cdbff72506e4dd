/*
 * Caches screen density and size in static fields on the first getInstance call, and offers
 * dp-to-pixel conversion and a package version lookup.
 */
package com.tellalio.android.instantheartrate.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.tellalio.android.argus.utils.Log;

public class Utils {

	public static final int[] listDividerColors = new int[] {0, Color.rgb(104, 104, 104), 0};

	public static float density;
	public static int height;
	public static int width;
	
	public static Utils getInstance(Context context) {
		if (instance == null) {
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			density = displayMetrics.density;
			height = displayMetrics.heightPixels;
			width = displayMetrics.widthPixels;
			instance = new Utils();
		}
		return instance;
	}
	
	static Utils instance;

	public int dp2px(float dp) {
		// Adds 0.5 before truncating to round to the nearest pixel: density 1.5 and 30 dp give
		// 45.5, stored as 45. density stays 0 until getInstance has run.
		return (int) (density * dp +0.5f);
	}
	
	public int dp2px(int dp) {
		return (int) (dp * density +0.5f);
	}
	
	public static String getVersionName(Context context, Class<?> cls) {
		// Returned only when the package lookup throws.
		String ret = "1";
		try {
			ComponentName comp = new ComponentName(context, cls);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			return pinfo.versionName;
		} catch (Exception e) {
			Log.e("Could not fetch version name");
		}
		return ret;
	}
}
