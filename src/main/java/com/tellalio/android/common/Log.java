/*
 * Every public method funnels into log, which prints to logcat while sLogToLogcat is set and
 * appends a timestamped line to sLogFile when a file is set. The fields and constructor are
 * protected, so a subclass or the package can switch outputs. volatile makes a change visible to
 * all logging threads.
 */
package com.tellalio.android.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging with printf-style forms ("%s" arguments) to logcat and, once a log file is set, to
 * that file as well. The file is restarted after it grows past 1 MB (the old one is kept as
 * ".1").
 */
public class Log {

    private static final String DEFAULT_TAG = "Tellalio";
    private static final long MAX_LOG_FILE_LENGTH = 1024 * 1024;
    /**
     * Indexed by android.util.Log priority, from 2 (VERBOSE) to 7 (ASSERT); indexes 0 and 1 are
     * not used by those constants.
     */
    private static final char[] PRIORITY_LETTERS = {'?', '?', 'V', 'D', 'I', 'W', 'E', 'A'};

    protected static volatile File sLogFile;
    protected static volatile boolean sLogToLogcat = true;

    protected Log() {
    }

    public static void v(String tag, String message) {
        log(android.util.Log.VERBOSE, tag, message);
    }

    public static void v(String tag, String format, Object... args) {
        log(android.util.Log.VERBOSE, tag, format(format, args));
    }

    public static void d(String message) {
        log(android.util.Log.DEBUG, DEFAULT_TAG, message);
    }

    public static void d(String tag, String message) {
        log(android.util.Log.DEBUG, tag, message);
    }

    public static void d(String tag, String format, Object... args) {
        log(android.util.Log.DEBUG, tag, format(format, args));
    }

    public static void i(String tag, String message) {
        log(android.util.Log.INFO, tag, message);
    }

    public static void i(String tag, String format, Object... args) {
        log(android.util.Log.INFO, tag, format(format, args));
    }

    public static void w(String tag, String message) {
        log(android.util.Log.WARN, tag, message);
    }

    public static void w(String tag, String format, Object... args) {
        log(android.util.Log.WARN, tag, format(format, args));
    }

    public static void e(String message) {
        log(android.util.Log.ERROR, DEFAULT_TAG, message);
    }

    public static void e(String tag, String message) {
        log(android.util.Log.ERROR, tag, message);
    }

    public static void e(String tag, String format, Object... args) {
        log(android.util.Log.ERROR, tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        try {
            return String.format(Locale.US, format, args);
        } catch (java.util.IllegalFormatException e) {
            // Example: format %d with a String argument throws IllegalFormatConversionException,
            // and the text %d is logged as given.
            return format;
        }
    }

    private static void log(int priority, String tag, String message) {
        if (sLogToLogcat) {
            // String.valueOf turns a null message into the text null.
            android.util.Log.println(priority, tag, String.valueOf(message));
        }
        // Read once into a local, so the null check and the write use the same file even if
        // another thread changes the field.
        File file = sLogFile;
        if (file != null) {
            // Line form: month-day, the time with milliseconds, a space, the priority letter, a
            // slash, the tag, a colon and the message.
            appendToFile(file, new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + ' ' + PRIORITY_LETTERS[priority] + '/' + tag + ": " + message + '\n');
        }
    }

    /**
     * Synchronized, so rotation and writes from different threads do not mix their lines.
     */
    private static synchronized void appendToFile(File file, String line) {
        // The size is checked before writing, so the file may pass 1 MB by the last line. After
        // the rename, FileWriter in append mode starts a new file at the old path.
        if (file.length() > MAX_LOG_FILE_LENGTH) {
            file.renameTo(new File(file.getPath() + ".1"));
        }
        Writer writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(line);
        } catch (IOException e) {
            android.util.Log.w(DEFAULT_TAG, "Could not write log file " + file, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
