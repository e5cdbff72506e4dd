/*
 * Answers device checks by matching substrings of the lowercased build model name. Each answer is
 * cached in an int flag.
 */
package com.tellalio.android.common.util;

import android.content.Context;
import android.os.Build;

public class ISuck {
	private static ISuck instance;

	public static ISuck get(Context context) {
		if (instance == null) {
			instance = new ISuck(context);
		}
		return instance;
	}

	/**
	 * -1 means unchecked, 1 true and 0 false, so each method tests the model only on its first
	 * call.
	 */
	private int inGeneral = -1;

	private ISuck(Context context) {
	}

	public boolean inGeneral() {
		if (inGeneral == -1) {
			if (model.contains("droid")) {
				inGeneral = 1;
			} else {
				inGeneral = 0;
			}
		}

		return inGeneral == 1;
	}

	private int defaultPreviewSize = -1;
	/**
	 * Lowercased with Locale.ROOT so the substring tests ignore case whatever the device locale
	 * is.
	 */
	private String model = Build.MODEL.toLowerCase(java.util.Locale.ROOT);

	public boolean needDefaultPreviewSize() {
		if (defaultPreviewSize == -1) {
			if (model.contains("desire hd")) {
				defaultPreviewSize = 1;
			} else {
				defaultPreviewSize = 0;
			}
		}

		return defaultPreviewSize == 1;
	}
}
