/*
 * Keeps at most one progress dialog in a static field, so showDialog and clearDialog act on the
 * same dialog whichever activity calls them; alert dialogs are shown and not tracked.
 */
package com.tellalio.android.argus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

/**
 * Shows simple alert dialogs and one shared, non-cancelable progress dialog.
 */
public final class DialogUtils {

    private static ProgressDialog sProgressDialog;

    private DialogUtils() {
    }

    public static void showAlertDialog(String title, String message, Activity activity) {
        // Showing a dialog on a destroyed or finishing activity fails, so the call does nothing
        // then.
        if (ContextUtils.isGoneOrFinishing(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showAlertDialog(String message, Activity activity) {
        showAlertDialog(null, message, activity);
    }

    /**
     * Replaces the progress dialog shown before, if any.
     */
    public static void showDialog(Activity activity) {
        // The old dialog is cleared before the activity check, so it goes away even when no new
        // one is shown.
        clearDialog();
        if (ContextUtils.isGoneOrFinishing(activity)) {
            return;
        }
        sProgressDialog = new ProgressDialog(activity);
        sProgressDialog.setIndeterminate(true);
        sProgressDialog.setCancelable(false);
        sProgressDialog.show();
    }

    public static void clearDialog() {
        ProgressDialog dialog = sProgressDialog;
        // The field is emptied before dismissing, so a second call finds nothing to dismiss.
        sProgressDialog = null;
        // A dialog whose owner activity is finishing or destroyed is not dismissed here; dismiss
        // can throw IllegalArgumentException once the window is gone, and that is logged instead.
        if (dialog != null && dialog.isShowing()
                && !(dialog.getOwnerActivity() != null && ContextUtils.isGoneOrFinishing(dialog.getOwnerActivity()))) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.w("DialogUtils", "Progress dialog window already gone", e);
            }
        }
    }
}
