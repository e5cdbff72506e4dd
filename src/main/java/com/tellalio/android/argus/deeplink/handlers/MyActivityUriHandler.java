/*
 * Routes app-scheme deep links by their lowercased authority. The four main-screen authorities
 * bring the main activity forward, and the devices authority opens the devices and applications
 * activity. Any other authority, a null one or a foreign scheme returns false without starting
 * anything.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.devices_and_apps.DevicesAndApplicationsActivity;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.utils.ContextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Opens the user's own screens: the main screen for the activity, notification, news feed and
 * discover links, and the devices and applications screen for the devices link.
 */
public class MyActivityUriHandler implements UriHandler {

    /**
     * These are compared with the lowercased authority, so the constants must be lowercase to ever
     * match.
     */
    private static final List<String> MAIN_SCREEN_AUTHORITIES = Arrays.asList(DeepLinkUtils.AUTHORITY_MY_ACTIVITY,
            DeepLinkUtils.AUTHORITY_NOTIFICATIONS, DeepLinkUtils.AUTHORITY_NEWS_FEED, DeepLinkUtils.AUTHORITY_DISCOVER);

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        // A null authority is declined here because the next step lowercases it.
        if (!DeepLinkUtils.isAppScheme(uri) || uri.getAuthority() == null) {
            return false;
        }
        // Lowercasing makes both the list lookup and the devices check case-insensitive.
        final String authority = uri.getAuthority().toLowerCase();
        final Intent intent;
        if (MAIN_SCREEN_AUTHORITIES.contains(authority)) {
            intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running main activity and closes the screens
            // above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else if (DeepLinkUtils.AUTHORITY_DEVICES.equals(authority)) {
            intent = new Intent(context, DevicesAndApplicationsActivity.class);
        } else {
            return false;
        }
        // This is reached only once an intent has been chosen, and the caller's options are passed
        // on with it.
        ContextUtils.startActivity(context, intent, options);
        return true;
    }
}
