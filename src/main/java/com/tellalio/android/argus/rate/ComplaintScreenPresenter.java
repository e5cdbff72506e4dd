/*
 * Asks, in a dialog the user cannot back out of, whether they want technical support. A yes hands
 * the same Screen to a fresh TechnicalSupportPresenter; a no only closes the dialog.
 */
package com.tellalio.android.argus.rate;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.tellalio.android.argus.R;

public class ComplaintScreenPresenter {

    /**
     * The Screen supplies the activity used as the dialog context. The yes listener keeps the
     * Screen so that support starts later from that same activity.
     */
    public void showDialog(TechnicalSupportPresenter.Screen screen) {
        Context context = screen.getActivity();
        String dialogTitle = context.getString(R.string.rater_screen_complaint_title);

        AlertDialog alertDialog = new AlertDialog.Builder(context).setCancelable(false).setTitle(dialogTitle).
                setPositiveButton(R.string.action_yes, new PositiveButtonOnClickListener(screen)).
                setNegativeButton(R.string.action_no, null).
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
            TechnicalSupportPresenter technicalSupportPresenter = new TechnicalSupportPresenter();
            // Passing null check-ins makes the support email subject fall back to "Reported
            // problem".
            technicalSupportPresenter.open(mScreen, null);
            dialog.dismiss();
        }
    }

}
