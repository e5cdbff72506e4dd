package com.tellalio.android.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.tellalio.android.common.api.ApiHttpRequest;

/**
 * Identity of this device and app for the backend.
 */
public final class Device {

    private Device() {
    }

    public static String id(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String packageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The version name, or "0" when the package cannot be read.
     */
    public static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * The full URL of the app settings on the backend, with the client headers attached.
     */
    public static String getSettingURL(Context context) {
        return ApiHttpRequest.ComposeUrl("settings", context);
    }
}
