/*
 * Opens market-scheme deep links by asking the platform to view the uri as it is. Only when no
 * activity can take it does it rebuild the link as a store web address from the uri's authority
 * and encoded query, and view that instead.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.ContextUtils;

/**
 * Opens market:// links in the store app, or the store's web page when no store app is there.
 */
public class MarketUriHandler implements UriHandler {

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        // equalsIgnoreCase on the constant also declines a uri that has no scheme.
        if (!"market".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        try {
            ContextUtils.startActivity(context, new Intent(Intent.ACTION_VIEW, uri), options);
        } catch (ActivityNotFoundException e) {
            Uri web = Uri.parse("http://play.google.com/store/apps/" + uri.getAuthority() + "?" + uri.getEncodedQuery());
            ContextUtils.startActivity(context, new Intent(Intent.ACTION_VIEW, web), options);
        }
        // True means the link was taken, whichever of the two activities was started.
        return true;
    }
}
