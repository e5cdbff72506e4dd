/*
 * Handles an API failure by showing a NetworkProblemFragmentDialog and reports whether it did so.
 * The dialog carries the exception's message, a retry button and a cancel button. Retry runs the
 * given Runnable on the activity's UI thread. Cancel dismisses the dialog and finishes the
 * activity.
 */
package com.tellalio.android.argus.utils.exceptions;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.newsfeed.NetworkProblemFragmentDialog;
import com.tellalio.android.argus.utils.ContextUtils;

public class DialogFragmentApiFailureHandler implements ApiFailureHandler {

    @Override
    public boolean handleException(@NonNull FragmentActivity context,
                                   @NonNull APIRequest apiRequest,
                                   @NonNull APIException exception,
                                   @Nullable Runnable retryAction) {

        boolean handled;
        // The dialog is shown only when there is a retry action, the activity is not finishing and
        // it has a fragment manager. Otherwise false is returned and nothing is shown.
        if (retryAction != null
                && ContextUtils.isNotFinishing(context)
                && context.getSupportFragmentManager() != null){

            // The text comes from ExceptionUtils for this exception and context, so the dialog
            // shows the same wording used elsewhere for that error.
            CharSequence exceptionMessage = ExceptionUtils.getExceptionMessage(context, exception);
            NetworkProblemFragmentDialog dialog
                    = NetworkProblemFragmentDialog.create(exceptionMessage,
                    new TryAgainListener(context, retryAction),
                    new CancelListener(context));
            dialog.show(context);
            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    private class TryAgainListener implements DialogInterface.OnClickListener{
        private FragmentActivity mFragmentActivity;
        private Runnable mRunnable;

        public TryAgainListener(FragmentActivity fragmentActivity, Runnable runnable) {
            mFragmentActivity = fragmentActivity;
            mRunnable = runnable;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mFragmentActivity != null){
                // runOnUiThread runs the Runnable at once when already on the UI thread, and
                // otherwise posts it there.
                mFragmentActivity.runOnUiThread(mRunnable);
            }
        }
    }

    private class CancelListener implements DialogInterface.OnClickListener{
        private FragmentActivity mActivity;

        public CancelListener(FragmentActivity activity) {
            mActivity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancelling closes the whole activity, not only the dialog.
            dialog.dismiss();
            if (mActivity != null){
                mActivity.finish();
            }
        }
    }
}
