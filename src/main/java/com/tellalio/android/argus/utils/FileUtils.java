package com.tellalio.android.argus.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * File helpers: quiet closing, external storage paths and content URIs for sharing files.
 */
public final class FileUtils {

    private static final String LOG_TAG = FileUtils.class.getSimpleName();
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".fileprovider";

    private FileUtils() {
    }

    public static void quietCloseStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Could not close stream", e);
            }
        }
    }

    public static void quietCloseWriter(Writer writer) {
        quietCloseStream(writer);
    }

    /**
     * The path relative to the external storage root, e.g. "argus/log_%s.txt" gives
     * "/sdcard/argus/log_%s.txt".
     */
    public static String createExternalStorageFilePath(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath).getAbsolutePath();
    }

    /**
     * A content URI served by the app's FileProvider ("&lt;package&gt;.fileprovider"), readable by
     * the receiving app once the intent grants it.
     */
    public static Uri getUriForFile(File file) {
        Context context = ApplicationContextProvider.getApplicationContext();
        return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file);
    }
}
