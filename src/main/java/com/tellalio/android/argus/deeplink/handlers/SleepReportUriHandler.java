/*
 * Handles the sleepreport authority of the app scheme. Without a path it brings the main screen
 * forward. With a path it opens the detail screen for the first path segment and passes along the
 * optional user id query parameter.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.utils.ContextUtils;

/**
 * {@code sleepreport/<id>} opens that night's report; {@code sleepreport} alone opens the main
 * screen, whose insights tab lists the sleep reports.
 */
public class SleepReportUriHandler implements UriHandler {

    /**
     * Matched case-insensitively against the authority and also handed to the detail screen's
     * start method.
     */
    private static final String AUTHORITY_SLEEP_REPORT = "sleepreport";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        if (!DeepLinkUtils.isAppScheme(uri) || !AUTHORITY_SLEEP_REPORT.equalsIgnoreCase(uri.getAuthority())) {
            return false;
        }
        // Example: sleepreport/123 has the segments [123] and opens report 123, while sleepreport
        // alone has no segments.
        if (uri.getPathSegments().isEmpty()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            ContextUtils.startActivity(context, intent, options);
        } else {
            // Only the first segment is read, so sleepreport/123/x still opens 123.
            // getQueryParameter gives null when the user id key is absent.
            CheckinDetailActivity.start(context, AUTHORITY_SLEEP_REPORT, null, uri.getPathSegments().get(0),
                    uri.getQueryParameter(DeepLinkUtils.PARAM_USER_ID_KEY), options);
        }
        return true;
    }
}
