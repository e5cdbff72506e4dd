/*
 * Offers to send the user to the app's store listing. showDialog builds a non-cancelable yes/no
 * dialog, and a yes persists the rate-button flag through RateUsSharedPreferences, opens the
 * store, then dismisses the dialog. RateUsController reads that flag to stop asking again, and a
 * version reset leaves it untouched.
 */
package com.tellalio.android.argus.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.tellalio.android.argus.R;

public class FiveStarScreenPresenter {

    /**
     * Opened on the constructor's context; the yes listener writes to it, so it must exist before
     * any click.
     */
    private final RateUsSharedPreferences mRateUsSharedPreferences;

    public FiveStarScreenPresenter(Context context) {
        mRateUsSharedPreferences = new RateUsSharedPreferences(context);
    }

    public void showDialog(Activity activity) {
        // The title format receives the app name as its only argument.
        String dialogTitle = String.format(activity.getString(R.string.rater_five_star_screen_title_format), activity.getString(R.string.app_name));

        AlertDialog mAlertDialog = new AlertDialog.Builder(activity).setCancelable(false).setTitle(dialogTitle).
                setPositiveButton(R.string.action_yes, new PositiveButtonOnClickListener(activity)).
                setNegativeButton(R.string.action_no,null).
                create();

        mAlertDialog.show();

    }

    private void openGooglePlay(Context context) {
        String packageName = "com.tellalio.android.sleeptime";
        // The market scheme is tried first. If no activity handles it, the catch retries with the
        // web details page for the same package id.
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                marketUri);

        try {
            context.startActivity(goToMarket);

        } catch (ActivityNotFoundException e) {

            //Google Play app is not installed, you may want to open the app store link
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    private class PositiveButtonOnClickListener implements DialogInterface.OnClickListener {

        private Context context;

        public PositiveButtonOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Recorded before the store is opened, so the flag is set even if opening the store
            // throws.
            mRateUsSharedPreferences.userClickedOnRateButton();
            openGooglePlay(context);
            dialog.dismiss();
        }
    }
}
