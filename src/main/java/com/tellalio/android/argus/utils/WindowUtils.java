package com.tellalio.android.argus.utils;

import android.view.Window;
import android.view.WindowManager;

/**
 * Lets a window show over the lock screen and turn the screen on, and undoes it.
 */
public final class WindowUtils {

    private static final int KEYGUARD_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    private WindowUtils() {
    }

    public static void addKeyguardFlags(Window window) {
        if (window != null) {
            window.addFlags(KEYGUARD_FLAGS);
        }
    }

    public static void clearKeyguardFlags(Window window) {
        if (window != null) {
            window.clearFlags(KEYGUARD_FLAGS);
        }
    }
}
