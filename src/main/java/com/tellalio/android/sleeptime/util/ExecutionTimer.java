package com.tellalio.android.sleeptime.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures how long a labelled piece of code runs and logs it when it ends.
 */
public final class ExecutionTimer {

    private static final String LOG_TAG = "ExecutionTimer";
    private static final Map<Long, String> sLabels = new HashMap<>();
    private static final Map<Long, Long> sStarts = new HashMap<>();
    private static long sNextHandle;

    private ExecutionTimer() {
    }

    /**
     * @return the handle to pass to {@link #end(long)}
     */
    public static synchronized long start(String label) {
        long handle = ++sNextHandle;
        sLabels.put(handle, label);
        sStarts.put(handle, SystemClock.elapsedRealtime());
        return handle;
    }

    public static synchronized void end(long handle) {
        Long start = sStarts.remove(handle);
        String label = sLabels.remove(handle);
        if (start != null) {
            Log.d(LOG_TAG, "%s took %s ms", label, SystemClock.elapsedRealtime() - start);
        }
    }

    public static long Start(String label) {
        return start(label);
    }

    public static void End(long handle) {
        end(handle);
    }
}
