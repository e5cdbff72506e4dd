/*
 * Transparent host activity that shows the note-and-photo dialog, over the lock screen unless the
 * keyguard is locked and secure, and turns a successful result into a check-in. The check-in type
 * and subtype come from the launch intent or, after recreation, from saved state. On success, a
 * new CheckIn with the note and photo set is sent to CheckInsSyncService as an INSERT; both dialog
 * outcomes finish the activity.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ToastUtils;

public class StatusAndPhotoUpdateActivity extends AppCompatActivity
        implements StatusAndPhotoDialogFragment.OnStatusAndPhotoDialogFragmentResultsListener {

    private static final String FRAGMENT_TAG_STATUS_AND_PHOTO_DIALOG = "TAG:Status and photo dialog";

    public static final String PARAM_CHECK_IN_TYPE = "TYPE";
    public static final String PARAM_CHECK_IN_SUBTYPE = "SUBTYPE";

    private String mCheckInType;
    private String mCheckInSubtype;

    /**
     * Starts from the application context, which has no task of its own, hence
     * FLAG_ACTIVITY_NEW_TASK; callers need no activity.
     */
    public static void launchActivity(String type, String subtype) {
        Context context = ApplicationContextProvider.getApplicationContext();
        Intent intent = new Intent(context, StatusAndPhotoUpdateActivity.class);

        intent.putExtra(PARAM_CHECK_IN_TYPE, type);
        intent.putExtra(PARAM_CHECK_IN_SUBTYPE, subtype);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Builds a bare check-in of the given type and subtype; the success callback adds the note and
     * photo.
     */
    private static CheckIn buildPhotoCheckIn(String type, String subtype) {
        CheckIn checkIn = new CheckIn(type, subtype);

        return checkIn;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // On API 16 and later, a locked and secure keyguard gets an access-denied toast and no
        // lock-screen flags. Otherwise, including older APIs, the window is shown over the
        // keyguard and asks to dismiss it.
        if(keyguardManager != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if(keyguardManager.isKeyguardLocked() && keyguardManager.isKeyguardSecure()) {
                Toast errorToast = ToastUtils.makeErrorToast(getApplicationContext(),
                        getString(R.string.toast_access_denied_lockscreen_enabled),
                        Toast.LENGTH_LONG);

                errorToast.show();
            } else{
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        Window window = getWindow();
        if(window != null) {
            // The lock-screen flags are cleared when the window detaches, so they apply only while
            // this activity's window is attached.
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transparent);

        // Saved state takes priority over intent extras because onSaveInstanceState writes the
        // same two keys. Type defaults to "status" and subtype to null.
        Bundle arguments = savedInstanceState != null ? savedInstanceState :
                getIntent().getExtras();

        mCheckInType = arguments.getString(PARAM_CHECK_IN_TYPE, "status");

        mCheckInSubtype = arguments.getString(PARAM_CHECK_IN_SUBTYPE, null);

        // After recreation, the fragment manager restores the dialog under its tag, so a new
        // dialog is shown only when none exists. Passing true means a note or a photo is required
        // to post.
        StatusAndPhotoDialogFragment statusPhotoUpdate = (StatusAndPhotoDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_STATUS_AND_PHOTO_DIALOG);

        if(statusPhotoUpdate == null) {
            statusPhotoUpdate = StatusAndPhotoDialogFragment.newInstance(true);

            statusPhotoUpdate.show(getSupportFragmentManager(), FRAGMENT_TAG_STATUS_AND_PHOTO_DIALOG);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(PARAM_CHECK_IN_TYPE, mCheckInType);
        outState.putString(PARAM_CHECK_IN_SUBTYPE, mCheckInSubtype);
    }

    @Override
    public void onStatusAndPhotoDialogFragmentSuccess(StatusAndPhotoDialogFragment statusAndPhotoDialogFragment, String note, @Nullable Uri imageUri) {
        CheckIn checkIn = buildPhotoCheckIn(mCheckInType, mCheckInSubtype);

        // An empty note is treated like a missing one and is not set on the check-in.
        if(note != null && !note.isEmpty()) {
            checkIn.setNote(note);
        }

        if(imageUri != null) {
            // The photo URI goes in as a "photos" property, built by APIObjectUtils.
            checkIn.setProperty("photos", APIObjectUtils.createPhotoJsonObject(imageUri));
        }

        // The check-in is handed to the sync service as an INSERT action, not posted here; the
        // activity finishes right after starting the service.
        Intent intent = new Intent(this, CheckInsSyncService.class);
        intent.putExtra("ACTION TYPE", "INSERT");
        intent.putExtra("CHECK IN", checkIn);
        startService(intent);

        finish();
    }

    @Override
    public void onStatusAndPhotoDialogFragmentCancel(StatusAndPhotoDialogFragment statusAndPhotoDialogFragment) {
        // Cancelling leaves nothing to post, so the transparent activity simply ends.
        finish();
    }
}
