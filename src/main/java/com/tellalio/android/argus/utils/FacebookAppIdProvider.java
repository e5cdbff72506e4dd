package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the Facebook application id from the manifest meta-data the Facebook SDK uses.
 */
public final class FacebookAppIdProvider {

    private static final String META_DATA_APPLICATION_ID = "com.facebook.sdk.ApplicationId";

    private FacebookAppIdProvider() {
    }

    /**
     * @return the id, or null when the manifest declares none
     */
    public static String getFacebookAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData != null ? metaData.get(META_DATA_APPLICATION_ID) : null;
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("FacebookAppIdProvider", "Own package not found", e);
            return null;
        }
    }
}
