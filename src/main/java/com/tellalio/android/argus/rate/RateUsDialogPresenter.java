/*
 * Shows the first rate-us question and branches on the answer: yes opens FiveStarScreenPresenter's
 * store prompt, no opens ComplaintScreenPresenter's support prompt. Each listener launches the
 * next dialog before dismissing its own. Both keep the Screen so the follow-up dialog uses the
 * same activity.
 */
package com.tellalio.android.argus.rate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.tellalio.android.argus.R;

public class RateUsDialogPresenter {

    /**
     * Not cancelable, so the user must pick one branch. RateUsController records the dialog as
     * shown right after this returns.
     */
    public void showDialog(TechnicalSupportPresenter.Screen screen) {
        Context context = screen.getActivity();
        String dialogTitle = String.format(context.getString(R.string.rate_us_dialog_title_format), context.getString(R.string.app_name));

        AlertDialog alertDialog = new AlertDialog.Builder(context).setCancelable(false).setTitle(dialogTitle).
                setPositiveButton(R.string.action_yes, new PositiveButtonOnClickListener(screen)).
                setNegativeButton(R.string.action_no,new NegativeButtonOnClickListener(screen)).
                create();

        alertDialog.show();

    }

    private class PositiveButtonOnClickListener implements DialogInterface.OnClickListener {

        private TechnicalSupportPresenter.Screen mScreen;

        public PositiveButtonOnClickListener(TechnicalSupportPresenter.Screen screen) {
            this.mScreen = screen;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Activity activity = mScreen.getActivity();
            // A new presenter is built per click on the screen's current activity, which also
            // serves as its preferences context.
            FiveStarScreenPresenter fiveStarScreenPresenter = new FiveStarScreenPresenter(activity);
            fiveStarScreenPresenter.showDialog(activity);
            dialog.dismiss();
        }
    }

    private class NegativeButtonOnClickListener implements DialogInterface.OnClickListener {

        private TechnicalSupportPresenter.Screen mScreen;

        public NegativeButtonOnClickListener(TechnicalSupportPresenter.Screen screen) {
            this.mScreen = screen;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Receives the Screen rather than the activity because its own yes path needs a Screen
            // to start technical support.
            ComplaintScreenPresenter complaintScreenPresenter = new ComplaintScreenPresenter();
            complaintScreenPresenter.showDialog(mScreen);
            dialog.dismiss();
        }
    }
}
