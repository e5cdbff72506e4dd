/*
 * Zipping runs on a new thread named after the class. It writes the check-ins as JSON and the last
 * 5000 log lines into a support folder on external storage, zips them under a timestamped name and
 * posts the outcome to the main thread through a Handler. createIntent is a separate static step
 * that takes a zip path, such as the one onSuccessZipping delivers, and wraps a support e-mail in
 * a chooser.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the technical-support zip (the reported check-ins as JSON and the app's recent log, of
 * which an app may read only its own) on a background thread, and the e-mail intent carrying it.
 */
public class LogsEmailSenderManager {

    private static final String LOG_TAG = LogsEmailSenderManager.class.getSimpleName();
    private static final String SUPPORT_EMAIL = "developer@mail.example";
    /**
     * Passed to logcat -t, so the log holds at most this many recent lines.
     */
    private static final String LOG_LINES = "5000";

    /**
     * Calls onStartZipping at once, then onSuccessZipping with the zip's path or onErrorZipping,
     * both on the main thread.
     */
    public void compressCheckInDetailsFile(final ZipManager.ZipProcessListener listener, final List<ICheckIn> checkIns) {
        listener.onStartZipping();
        // Created before the thread starts; posting to it is how both results reach the main
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final Context context = ApplicationContextProvider.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example "/sdcard/" followed by the package name and "/support"; the same
                    // folder is reused on every run.
                    File directory = new File(FileUtils.createExternalStorageFilePath(context.getPackageName() + "/support"));
                    // An existing folder passes; a failed mkdirs becomes an IOException and so
                    // leads to an onErrorZipping call.
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new IOException("Could not create " + directory);
                    }
                    File checkInsFile = new File(directory, "checkins.json");
                    // A null list is written as an empty JSON array, and checkins.json is
                    // overwritten on each run.
                    ObjectMapperProvider.getSharedJsonInstance().writeValue(checkInsFile,
                            checkIns != null ? checkIns : new ArrayList<ICheckIn>());
                    // Copied into an ArrayList because Arrays.asList is fixed-size and the log
                    // file may be appended.
                    List<File> files = new ArrayList<>(Arrays.asList(checkInsFile));
                    File logFile = new File(directory, "log.txt");
                    try {
                        // Only a failed log dump is tolerated here; any other exception ends the
                        // run in the outer catch.
                        dumpOwnLog(logFile);
                        files.add(logFile);
                    } catch (IOException e) {
                        // Without a logcat program the zip goes with the check-ins alone.
                        Log.w(LOG_TAG, "Could not dump the log", e);
                    }
                    // The timestamp keeps each zip apart from earlier ones, which stay in the
                    // folder.
                    final File zipFile = new File(directory, "support_" + System.currentTimeMillis() + ".zip");
                    ZipManager.zip(files, zipFile);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccessZipping(zipFile.getAbsolutePath());
                        }
                    });
                } catch (final Exception e) {
                    Log.e(LOG_TAG, "Could not build support zip", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onErrorZipping(e);
                        }
                    });
                }
            }
        }, LOG_TAG).start();
    }

    private static void dumpOwnLog(File target) throws IOException {
        // -d dumps the buffer and exits, so the read loop below ends; -v time adds a timestamp to
        // each line.
        java.lang.Process logcat = Runtime.getRuntime().exec(new String[]{
                "logcat", "-d", "-v", "time", "-t", LOG_LINES});
        InputStream in = logcat.getInputStream();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The streams close and the process is destroyed even when copying fails.
            FileUtils.quietCloseStream(in);
            FileUtils.quietCloseStream(out);
            logcat.destroy();
        }
    }

    /**
     * An e-mail to support with the zip attached; the subject carries the suffix, the app version
     * and the user id.
     */
    public static Intent createIntent(String zipFilePath, String subjectSuffix, UserProfile userProfile) {
        SendEmailIntentBuilder builder = new SendEmailIntentBuilder();
        // Without a profile the subject is the suffix alone and the message is empty.
        String subject = userProfile != null ? builder.createSubjectText(subjectSuffix, userProfile) : subjectSuffix;
        String message = userProfile != null ? builder.createEmailMessage(userProfile) : "";
        Intent email = builder.build(subject, message, SUPPORT_EMAIL, zipFilePath);
        return Intent.createChooser(email, null);
    }
}
