/*
 * Helpers for the workout plans code: copying one stream into another, fetching a URL through a
 * single Picasso OkHttpDownloader, and checking whether the program audio folder already holds
 * more than a fixed number of files. The downloader is created lazily on the application context
 * and kept in a static field, so every getResponse and getStream call shares it.
 */
package com.tellalio.android.argus.workoutplan.common;

import android.net.Uri;

import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.OkHttpDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utils for workout programs.
 */
public class Utils {

    /** Copies the contents of an input stream into an output stream. */
    public static int copyStream(InputStream is, OutputStream os) {
        // Exceptions from either stream are rethrown unchecked, so a failed copy never returns
        // a partial count.
        int totalReadData = 0;
        try {
            // Reads up to 1024 bytes per pass, and the loop's update adds each chunk's size only
            // after it has been written. For example, a 2500-byte stream is read as 1024, 1024 and
            // 452 bytes, and the method returns 2500.
            byte[] b = new byte[1024];
            for (int readBytes; (readBytes = is.read(b, 0, b.length)) != -1; totalReadData += readBytes) {
                os.write(b, 0, readBytes);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return totalReadData;
    }

    private static OkHttpDownloader downloader;
    /**
     * Built on the first call and reused afterwards; there is no locking around the null check.
     */
    private static OkHttpDownloader getOKHttpDownloader() {
        if (downloader == null) {
            downloader = new OkHttpDownloader(ApplicationContextProvider.getApplicationContext());
        }
        return downloader;
    }

    public static Downloader.Response getResponse(String urlString) throws IOException {

        OkHttpDownloader downloader = getOKHttpDownloader();
        Uri uri = Uri.parse(urlString);
        // Passes 0 as the network policy to Picasso's Downloader.load, so no policy flags are set.
        return downloader.load(uri, 0);

    }

    public static InputStream getStream(String urlString) throws IOException {

        Downloader.Response response = getResponse(urlString);

        // Only the body stream is returned; the response object itself is not kept.
        return response.getInputStream();

    }

    private static final int DEFAULT_DIRECTORY_FILE_COUNT = 100;

    public static boolean isDirFilesExist() {

        String dirPath = WorkoutPlanCache.getProgramAudioPath();
        File projDir = new File(dirPath);
        boolean isExist = false;
        if (projDir.isDirectory()) {
            File[] dirFiles = projDir.listFiles();
            if (dirFiles != null) {
                // Only counts strictly above 100 give true. A folder with exactly 100 entries, a
                // path that is not a directory, or a directory that listFiles cannot read (it
                // returns null) all give false. Subfolders count as entries too.
                if (dirFiles.length > DEFAULT_DIRECTORY_FILE_COUNT) {
                    isExist = true;
                } else {
                    isExist = false;
                }
            }
        }

        return isExist;
    }
}
