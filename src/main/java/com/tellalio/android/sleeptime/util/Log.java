package com.tellalio.android.sleeptime.util;

import android.content.Context;
import android.net.Uri;

import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.sleeptime.storage.PrefManager;

import java.io.File;

/**
 * The SleepTime logger: the common logger, sending to logcat and to a log file as the settings
 * "log to logcat" and "log to file" say (both on by default). The file can be mailed.
 */
public class Log extends com.tellalio.android.common.Log {

    private static final String LOG_FILE_NAME = "sleeptime.log";
    /** The keys of the two switches in the SleepTime settings. */
    private static final String PREF_LOG_TO_FILE = "pref_misc_log2file";
    private static final String PREF_LOG_TO_LOGCAT = "pref_misc_log2logcat";

    /** Whether logging to logcat is on; framework debug logging follows it. */
    public static boolean LOG = sLogToLogcat;

    private static volatile File sFile;

    private Log() {
    }

    public static void initPrefManager(Context context) {
        PrefManager.init(context);
        File directory = new File(context.getFilesDir(), "logs");
        directory.mkdirs();
        sFile = new File(directory, LOG_FILE_NAME);
        sLogToLogcat = PrefManager.getBoolean(PREF_LOG_TO_LOGCAT, true);
        LOG = sLogToLogcat;
        sLogFile = PrefManager.getBoolean(PREF_LOG_TO_FILE, true) ? sFile : null;
    }

    /**
     * A content URI of the log file for an e-mail attachment; initPrefManager must run first.
     */
    public static Uri getLogsUri() {
        return FileUtils.getUriForFile(sFile);
    }
}
