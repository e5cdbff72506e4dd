/*
 * Process-wide singleton that lowercases the device model once and answers two device checks, each
 * computed on its first call and then cached in a tri-state int field.
 */
package com.tellalio.android.instantheartrate.utils;

import android.content.Context;
import android.os.Build;

public class ISuck {

    /**
     * Both flags use -1 for not yet computed, then 0 or 1 for the cached answer.
     */
    private int inGeneral = -1;
    private int defaultPreviewSize = -1;
    private String model;

    private static ISuck instance;

    public static ISuck get(Context context) {
        if (instance == null) {
            instance = new ISuck(context);
        }
        return instance;
    }

    private ISuck(Context context) {
        model = Build.MODEL.toLowerCase(java.util.Locale.ROOT);
    }

    public boolean inGeneral() {
        if (inGeneral == -1) {
            // Substring test anywhere in the lowercased model, so the letter case in Build.MODEL
            // does not matter.
            if (model.contains("droid")) {
                inGeneral = 1;
            } else {
                inGeneral = 0;
            }
        }
        return inGeneral == 1;
    }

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
