/*
 * Creates toasts without showing them, so callers must call show(). The error variant logs the
 * text at warning level, then builds the same toast as the info variant.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds toasts for information and errors; errors are also logged.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static Toast makeInfoToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeErrorToast(Context context, CharSequence text, int duration) {
        Log.w("ToastUtils", "Error shown to the user: " + text);
        return Toast.makeText(context, text, duration);
    }
}
