/*
 * Collects support data and opens an email to technical support. open stores the Screen, derives
 * an email subject suffix from the check-ins and requests external storage permission. Once
 * permission is granted, LogsEmailSenderManager compresses the check-in details and reports back
 * through the zip callbacks. onStartZipping shows a blocking progress dialog; onSuccessZipping
 * dismisses it, makes the zip world-readable, keeps its path and fetches the user profile;
 * onRetrieved then starts the email intent. The fields carry state between these callbacks, so
 * open must run first.
 */
package com.tellalio.android.argus.rate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LogsEmailSenderManager;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ZipManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TechnicalSupportPresenter implements ZipManager.ZipProcessListener, UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = TechnicalSupportPresenter.class.getSimpleName();
    /**
     * Progress dialog shown during zipping; it stays null if the activity was gone when zipping
     * started.
     */
    private ProgressDialog dialog;
    private DialogStateListener dialogStateListener;
    /**
     * Set in onSuccessZipping before the profile request, so onRetrieved can attach it to the
     * email.
     */
    private String outputFileName;
    private String emailSubjectSuffix;
    private Screen screen;

    /**
     * The check-ins are captured by the granted-permission callback. Compression, and everything
     * after it, starts only from that callback.
     */
    public void open(Screen screen, @Nullable List<ICheckIn> checkIns) {
        this.screen = screen;
        emailSubjectSuffix = getEmailSubjectSuffix(checkIns);

        PermissionsHandler.
                withContextOf(screen.getActivity()).
                tryToObtain(
                        Permissions.Preset.EXTERNAL_STORAGE,
                        Permissions.Preset.EXTERNAL_STORAGE.
                                behavingAsUsual().
                                withRationale(
                                        R.string.permission_rationale_message_file_access_for_support,
                                        R.string.permission_rationale_title_file_access_for_support),
                        new TechnicalSupportGrantedPermission(checkIns),
                        IfNotGrantedThen.DO_NOTHING);

    }

    /**
     * Nullable; every callback null-checks it, so passing null just stops the show and dismiss
     * notices.
     */
    public void setDialogStateListener(@Nullable DialogStateListener dialogStateListener) {
        this.dialogStateListener = dialogStateListener;
    }

    /**
     * A null or empty list gives "Reported problem". Otherwise the result is the oldest check-in's
     * id, or "not_synced" when that check-in or its id is null.
     */
    private String getEmailSubjectSuffix(List<ICheckIn> checkIns) {
        String emailSubjectSuffix = "Reported problem";
        if (checkIns != null && !checkIns.isEmpty()) {
            ICheckIn checkIn = APIObjectUtils.getOldestCheckIn(checkIns);
            if (checkIn != null && checkIn.getId() != null) {
                emailSubjectSuffix = checkIn.getId();
            } else {
                emailSubjectSuffix = "not_synced";
            }
        }
        return emailSubjectSuffix;
    }


    @Override
    public void onRetrieved(UserProfile userProfile) {
        // Notified before the activity check, so the listener hears the dismiss even when no email
        // is started.
        if (dialogStateListener != null) {
            dialogStateListener.onTechnicalSupportDialogDismiss();
        }

        Activity activity = screen.getActivity();
        // Skipped when the activity is finishing or gone, so startActivity is only called on a
        // live activity.
        if (ContextUtils.isGoneOrFinishing(activity)) {
            return;
        }

        activity.
                startActivity(LogsEmailSenderManager.
                        createIntent(outputFileName, emailSubjectSuffix, userProfile));
    }

    @Override
    public void onStartZipping() {
        Activity activity = screen.getActivity();

        if (!ContextUtils.isGoneOrFinishing(activity)) {
            // The final true makes the progress indeterminate, since zipping reports no percentage
            // here.
            dialog = ProgressDialog.show(activity, activity.getString(R.string.zip_attachments_for_email_working),
                    activity.getString(R.string.zip_attachments_for_email_please_wait), true);
            // Not cancelable, so it stays until onSuccessZipping or onErrorZipping dismisses it.
            dialog.setCancelable(false);
            dialog.show();

            if (dialogStateListener != null) {
                dialogStateListener.onTechnicalSupportDialogShow();
            }
        }
    }

    @Override
    public void onErrorZipping(Exception e) {
        Activity activity = screen.getActivity();

        // All error handling, including the dismiss notice to the listener, is skipped when the
        // activity is gone.
        if (!ContextUtils.isGoneOrFinishing(activity)) {
            ToastUtils.makeErrorToast(activity, "Problem with sending email", Toast.LENGTH_SHORT).show();
            if (dialog != null) {
                dialog.dismiss();
            }

            if (dialogStateListener != null) {
                dialogStateListener.onTechnicalSupportDialogDismiss();
            }
        }
    }

    @Override
    public void onSuccessZipping(String outputFileName) {
        Activity activity = screen.getActivity();
        if (!ContextUtils.isGoneOrFinishing(activity)) {
            if (dialog != null) {
                dialog.dismiss();
            }

            if (outputFileName != null) {

                // setReadable(true, false) grants read access to everyone. chmod runs only when
                // that returns false. If chmod throws, the failure is logged and toasted, and the
                // email flow still continues.
                if (!new File(outputFileName).setReadable(true, false)) {
                    // changing the permissions.  World Readable.
                    try {
                        Runtime.getRuntime().exec("chmod 755 " + outputFileName);
                    } catch (IOException ioException)
                    {
                        Log.e(LOG_TAG, "Could not change zip file permissions!", ioException);
                        ToastUtils.makeErrorToast(activity, "Problem with sending email", Toast.LENGTH_SHORT).show();
                    }
                }

                // Stored before the profile request starts, because onRetrieved reads this field
                // rather than receiving the path.
                this.outputFileName = outputFileName;

                UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
                userProfileRetriever.setRetrieveListener(this);
                userProfileRetriever.retrieveCurrentProfile();
            } else if (dialogStateListener != null) {
                dialogStateListener.onTechnicalSupportDialogDismiss();
            }
        }
    }

    public interface DialogStateListener {
        void onTechnicalSupportDialogShow();
        void onTechnicalSupportDialogDismiss();
    }

    public interface Screen {
        Activity getActivity();
    }

    /**
     * Runs once permission is granted. It starts compression with the outer presenter as the zip
     * listener and the check-ins captured in open.
     */
    private class TechnicalSupportGrantedPermission implements IfGrantedThen {

        private List<ICheckIn> checkIns;

        public TechnicalSupportGrantedPermission(List<ICheckIn> checkIns) {
            this.checkIns = checkIns;
        }

        @Override
        public void run() {
            LogsEmailSenderManager logsEmailSenderManager = new LogsEmailSenderManager();
            logsEmailSenderManager.compressCheckInDetailsFile(TechnicalSupportPresenter.this, checkIns);
        }
    }
}
