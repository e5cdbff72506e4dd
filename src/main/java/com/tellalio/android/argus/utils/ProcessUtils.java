/*
 * Throws when called outside the app's main process, so code bound to that process fails early.
 * The current process name is found by matching this pid against the running app processes, then
 * compared with the application's declared process name.
 */
package com.tellalio.android.argus.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/**
 * Guards code that must run in the app's main process, whose name is the package name.
 */
public final class ProcessUtils {

    private ProcessUtils() {
    }

    public static void throwIfNotMainProcess(String message) {
        Context context = ApplicationContextProvider.getApplicationContext();
        // Without an application context the check cannot run, so it passes.
        if (context == null) {
            return;
        }
        String processName = getCurrentProcessName(context);
        // Falls back to the package name when the application info has no process name.
        String mainProcessName = context.getApplicationInfo().processName != null
                ? context.getApplicationInfo().processName : context.getPackageName();
        // An unknown current name passes, so this throws only on a known mismatch.
        if (processName != null && !processName.equals(mainProcessName)) {
            throw new IllegalStateException(message + " (process " + processName + ")");
        }
    }

    private static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null || activityManager.getRunningAppProcesses() == null) {
            return null;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
