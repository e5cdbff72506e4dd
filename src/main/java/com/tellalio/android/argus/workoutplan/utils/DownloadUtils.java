/*
 * Runs the audio pack download as an AsyncTask. doInBackground streams the URL to a temporary zip
 * in the program path, publishes percentages, unpacks the zip into the program audio directory and
 * deletes it in every outcome. The handler is taken from the first parameter pair and stored, so
 * onProgressUpdate and onPostExecute on the main thread reach the same screen. Result tells
 * success, I/O failure and cancellation apart.
 */
package com.tellalio.android.argus.workoutplan.utils;

import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.squareup.picasso.Downloader;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads of the workout-program assets.
 */
public class DownloadUtils {

    private static final String TAG = DownloadUtils.class.getSimpleName();

    public enum Result { SUCCESS, FAILURE, CANCELLED }

    /**
     * Downloads the audio asset zip and unpacks its files flat into the program audio directory,
     * showing the progress on the handler; the handler's activity is finished at the end.
     */
    public static class DownloadProgramAudioTask extends AsyncTask<Pair<String, IDownloadHandler>, Integer, Result> {

        /**
         * Set at the start of doInBackground, before any publishProgress, and read by the
         * main-thread callbacks.
         */
        private IDownloadHandler mHandler;

        @Override
        protected Result doInBackground(Pair<String, IDownloadHandler>... params) {
            mHandler = params[0].second;
            File zip = new File(WorkoutPlanCache.getProgramPath(), "audio_assets.zip");
            try {
                Downloader.Response response = Utils.getResponse(params[0].first);
                long length = response.getContentLength();
                InputStream in = response.getInputStream();
                OutputStream out;
                // If the zip cannot be created, the response stream is closed here before the
                // exception leaves, since the inner finally is not yet reached.
                try {
                    out = new FileOutputStream(zip);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                try {
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    int n;
                    // Cancellation is checked once per 16 KB chunk. Returning CANCELLED still runs
                    // both finally blocks, which close the streams and delete the partial zip.
                    while ((n = in.read(buffer)) > 0) {
                        if (isCancelled()) {
                            return Result.CANCELLED;
                        }
                        out.write(buffer, 0, n);
                        total += n;
                        // Progress is shown only when a content length is known, and long
                        // arithmetic keeps total * 100 from overflowing. Example: 4 MB of 16 MB
                        // gives 25.
                        if (length > 0) {
                            publishProgress((int) (total * 100 / length));
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
                unzip(zip, new File(WorkoutPlanCache.getProgramAudioPath()));
                return Result.SUCCESS;
            } catch (IOException e) {
                Log.e(TAG, "audio assets not downloaded", e);
                return Result.FAILURE;
            } finally {
                // Runs on success too, so the zip is removed after unpacking as well.
                zip.delete();
            }
        }

        private void unzip(File zip, File dir) throws IOException {
            ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
            try {
                byte[] buffer = new byte[16384];
                ZipEntry entry;
                // Cancellation stops between entries; a file already being written is finished
                // first.
                while ((entry = in.getNextEntry()) != null && !isCancelled()) {
                    // Only the last name part is used, so entries from subfolders land flat in
                    // dir, and a later entry with the same name replaces an earlier one.
                    String name = new File(entry.getName()).getName();
                    // Directory entries and names starting with a dot are skipped.
                    if (entry.isDirectory() || name.startsWith(".")) {
                        continue;
                    }
                    OutputStream out = new FileOutputStream(new File(dir, name));
                    try {
                        int n;
                        // ZipInputStream.read returns only the data of the current entry and stops
                        // at its end.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                in.close();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mHandler.getProgressBar() != null) {
                mHandler.getProgressBar().setProgress(values[0]);
            }
            if (mHandler.getProgressText() != null) {
                mHandler.getProgressText().setText(values[0] + "%");
            }
        }

        /**
         * AsyncTask calls this on success and failure but not after a cancel, when onCancelled
         * runs instead, so a cancelled task leaves the activity open.
         */
        @Override
        protected void onPostExecute(Result result) {
            // No plan reload here: the workout detail that asked for the pack goes on with its videos on return.
            mHandler.getActivity().finish();
        }
    }
}
