package com.tellalio.android.argus.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;

/**
 * Tells when a screen shown over the lock screen must ask the user to unlock before going on.
 */
public final class KeyguardUtils {

    private KeyguardUtils() {
    }

    public static boolean displayKeyguardAlert() {
        Context context = ApplicationContextProvider.getApplicationContext();
        KeyguardManager keyguardManager = context != null
                ? (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE) : null;
        return keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Picking an activity leads to another screen, which cannot open over the lock screen.
     */
    public static boolean displayKeyguardAlert(ActivityDefinition activityDefinition) {
        return activityDefinition != null && displayKeyguardAlert();
    }

    public static Dialog buildAlertDialog(Context context, DialogInterface.OnClickListener onUnlockListener) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.utils_keyguard_alert_title)
                .setMessage(R.string.utils_keyguard_alert_message)
                .setPositiveButton(android.R.string.ok, onUnlockListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
