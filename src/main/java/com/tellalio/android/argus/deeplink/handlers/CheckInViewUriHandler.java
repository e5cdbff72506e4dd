/*
 * Accepts only app-scheme URIs whose authority matches the check-in one, ignoring case, and that
 * have at least one path segment; otherwise it returns false. The first segment is the check-in
 * id, and the query parameters, each possibly null, go to the detail screen with the options.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;

/**
 * Opens one check-in: {@code checkin/<id>[?userid=&type=&subtype=]}.
 */
public class CheckInViewUriHandler implements UriHandler {

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        if (!DeepLinkUtils.isAppScheme(uri) || !DeepLinkUtils.AUTHORITY_CHECK_IN.equalsIgnoreCase(uri.getAuthority())
                || uri.getPathSegments().isEmpty()) {
            return false;
        }
        CheckinDetailActivity.start(context, uri.getQueryParameter(DeepLinkUtils.PARAM_TYPE_KEY),
                uri.getQueryParameter(DeepLinkUtils.PARAM_SUBTYPE_KEY), uri.getPathSegments().get(0),
                uri.getQueryParameter(DeepLinkUtils.PARAM_USER_ID_KEY), options);
        return true;
    }
}
