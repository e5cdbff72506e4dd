/*
 * Shows one informational dialog saying that purchases are unavailable, then closes the activity
 * when that dialog goes away. The result is set to cancelled before anything is shown, so a caller
 * that started this activity for a result gets RESULT_CANCELED however the dialog ends.
 */
package com.tellalio.android.argus.premium;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.R;

/**
 * Premium offer. No billing is available in this build, so the user stays unpaid and the result is cancelled.
 */
public class PremiumPurchaseActivity extends AppCompatActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, PremiumPurchaseActivity.class);
        // Starting an activity from a non-activity context, such as the application or a service,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        new AlertDialog.Builder(this)
                .setTitle(R.string.premium_plans)
                .setMessage(R.string.premium_purchase_unavailable)
                .setPositiveButton(R.string.close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss listener fires for the close button and for a cancel alike,
                        // so each way out finishes the activity instead of leaving an empty screen
                        // behind.
                        finish();
                    }
                })
                .show();
    }
}
