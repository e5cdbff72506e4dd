/*
 * Shows a message in a dialog over whatever is on screen and closes itself when the dialog goes
 * away, so no empty activity is left behind.
 */
package com.tellalio.android.argus.tracking.steps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tells the user about a step counter problem in a dialog over whatever is on screen.
 */
public class StepCounterIssueDialogActivity extends Activity {
    private static final String EXTRA_MESSAGE = "MESSAGE";

    public static void start(Context context, String message) {
        Intent intent = new Intent(context, StepCounterIssueDialogActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        // Needed because callers may start it from a context that is not an activity, such as a
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra(EXTRA_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs for OK, back and taps outside alike, so the activity ends with the
                        // dialog.
                        finish();
                    }
                })
                .show();
    }
}
