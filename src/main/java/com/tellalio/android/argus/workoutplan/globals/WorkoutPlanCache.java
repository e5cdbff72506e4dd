/*
 * Builds file paths for cached workout-plan content under a storage root and writes bitmaps there
 * as PNG. getCacheDir picks the external storage directory when it is mounted and otherwise the
 * app's cache directory. getCachePath joins that root with a subdirectory and a file name, and the
 * three program-path getters use it to create their subdirectories on demand before returning
 * them. loadFromCache resolves image files under the external storage directory in a subdirectory
 * named by a string resource, without going through getCacheDir. saveToCache writes to whatever
 * full file path it is given.
 */
package com.tellalio.android.argus.workoutplan.globals;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WorkoutPlanCache {

    private static final String TAG = WorkoutPlanCache.class.getSimpleName();

    private final static String TRAINING_PROGRAMS = "training_programs";
    private final static String VIDEOS = "videos";
    private final static String AUDIO_ASSETS = "audio_assets";

    /**
     * dirPath is opened as the target file itself, not as a directory, so its parent must already
     * exist; otherwise FileNotFoundException is logged and nothing is written. The quality
     * argument has no effect for the lossless PNG format. The stream is closed in finally whether
     * or not the write succeeded.
     */
    public static void saveToCache(Bitmap bitmapImage, String dirPath){
        FileOutputStream fileOutputStream =  null;

        try {
            fileOutputStream = new FileOutputStream(dirPath);
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException while save to internal storage", e);
        } catch (IOException e) {
            Log.e(TAG, "IOException while save to internal storage", e);
        } finally {
            FileUtils.quietCloseStream(fileOutputStream);
        }
    }

    /**
     * Produces root/path/fileName. With an empty fileName, as the getters below pass, the result
     * ends in a separator, e.g. "<root>/training_programs/".
     */
    public static String getCachePath(String fileName, String path) {
        File root = getCacheDir(ApplicationContextProvider.getApplicationContext());
        return root.getAbsolutePath() + File.separator + path + File.separator + fileName;
    }

    public static String getProgramPath() {
        String dirPath = getCachePath("", WorkoutPlanCache.TRAINING_PROGRAMS);
        File projDir = new File(dirPath);
        if (!projDir.exists()) {
            // mkdirs also creates missing parent directories. Its result is not checked, so the
            // path is returned even if creation failed.
            projDir.mkdirs();
        }
        return dirPath;
    }

    public static String getProgramVideoPath() {
        // Nested path, e.g. "<root>/training_programs/videos/"; the mkdirs below creates
        // training_programs as well if needed.
        String dirPath = getCachePath("", WorkoutPlanCache.TRAINING_PROGRAMS + File.separator + WorkoutPlanCache.VIDEOS);
        File projDir = new File(dirPath);
        if (!projDir.exists()) {
            projDir.mkdirs();
        }
        return dirPath;
    }

    public static String getProgramAudioPath() {
        String dirPath = getCachePath("", WorkoutPlanCache.TRAINING_PROGRAMS + File.separator + WorkoutPlanCache.AUDIO_ASSETS);
        File projDir = new File(dirPath);
        if (!projDir.exists()) {
            projDir.mkdirs();
        }
        return dirPath;
    }

    public static File getCacheDir(Context context) {
        boolean hasSDcard;
        String state = Environment.getExternalStorageState();
        // Only the mounted state counts as usable; every other state, including read-only, falls
        // back to the internal cache directory.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            hasSDcard = true;
        } else {
            hasSDcard = false;
        }

        if (hasSDcard) {
            return Environment.getExternalStorageDirectory();
        }
        else {
            return context.getCacheDir();
        }
    }

    public static File loadFromCache(String name, Context context) {
        File root = Environment.getExternalStorageDirectory();
        String dirPath = root.getAbsolutePath() + File.separator + context.getResources().getString(R.string.programs_images_path);
        File projDir = new File(dirPath);
        if (!projDir.exists()) {
            projDir.mkdirs();
        }
        // Only a File handle is returned; the file itself may not exist yet.
        File fl = new File(dirPath + File.separator + name);

        return fl;
    }
}
