/*
 * Builds ACTION_SEND intents for e-mail reports, along with the subject and body text that go in
 * them. The two-argument build delegates to the four-argument one with no recipient and no
 * attachment. createSubjectText and createEmailMessage both call getVersionText, which looks up
 * the package info again on each call; the message also adds device details and the SDK level.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.UserProfile;

import java.io.File;

public final class SendEmailIntentBuilder {

    private static final String LOG_TAG = SendEmailIntentBuilder.class.getSimpleName();

    /**
     * Fixed text that starts every subject made by createSubjectText.
     */
    private static final String SUBJECT_PREFIX = "com.tellalio.android.sleeptime - release";

    public Intent build(@NonNull String subject, @NonNull String message) {
        return build(subject, message, null, null);
    }

    public Intent build(@NonNull String subject,
                        @NonNull String message,
                        @Nullable String to,
                        @Nullable String filePath) {

        // Subject and body are always set. The recipient and attachment extras are added only when
        // their arguments are non-null.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("plain/text")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, message);

        if (to != null) {
            // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
            // one-element array.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }

        if (filePath != null) {
            addFileAttachment(intent, filePath);
        }

        return intent;
    }

    private void addFileAttachment(@NonNull Intent intent, @NonNull String filePath) {
        File fileIn = new File(filePath);
        // The read-grant flag lets the receiving app open the content URI placed in EXTRA_STREAM.
        // That URI comes from FileUtils.getUriForFile for the given path.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(fileIn));
    }

    private static String getVersionText() {
        final Context applicationContext = ApplicationContextProvider.getApplicationContext();
        PackageInfo pInfo = null;
        try {
            pInfo = applicationContext.getPackageManager()
                    .getPackageInfo(applicationContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Could not file package name!", e);
        }
        final String versionText;
        // When the package lookup failed and pInfo is still null, a fixed fallback version string
        // is returned instead of a version name.
        if (pInfo == null) {
            versionText = "1.36.1026";
        } else {
            final String versionName = pInfo.versionName;
            final int versionCode = pInfo.versionCode;
            // A versionCode of 0 adds a "(developers build)" suffix, so name 2.0 gives "2.0
            // (developers build)". Any other code returns the bare versionName.
            if (versionCode == 0) {
                versionText = String.format("%s (developers build)", versionName);
            } else {
                versionText = String.format("%s", versionName);
            }
        }

        return versionText;
    }

    /**
     * Produces, on one line, the prefix, " - Version: ", the version text, " - UserId: ", the
     * profile id, then " Id: " and the name.
     */
    public String createSubjectText(@NonNull String name, @NonNull UserProfile userProfile) {
        return SUBJECT_PREFIX
                + " - Version: "
                + getVersionText()
                + " - UserId: "
                + userProfile.getId()
                + " Id: "
                + name;
    }

    /**
     * One field per line, in the order device name, model, app version, Android SDK, user id. The
     * last line has no trailing newline.
     */
    public String createEmailMessage(@NonNull UserProfile profile) {
        String message = "Device name: " + DeviceInformation.getInstance().getDeviceName()
                + "\n";

        message += "Device model: " + DeviceInformation.getInstance().getDeviceModel() + "\n";
        message += "Application version: " + getVersionText() + "\n";
        message += "Android SDK: " + getAndroidVersion() + "\n";
        message += "User id: " + profile.getId();
        return message;
    }

    private String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // SDK level comes first, with the release string in parentheses, so 28 and "9" give "28
        // (9)".
        return sdkVersion + " (" + release + ")";
    }
}
