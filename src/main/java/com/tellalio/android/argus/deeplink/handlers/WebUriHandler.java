/*
 * Opens web pages in FullScreenWebViewActivity. It accepts an app-scheme URI with authority "web"
 * whose "url" parameter decodes to an http or https address, or any plain http or https URI. The
 * target is passed as a Uri extra, and true is returned only when the activity was started.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;

import java.net.URLDecoder;

public class WebUriHandler implements UriHandler {
  private static final String LOG_TAG = "WebUriHandler";

  private static final String AUTHORITY_WEB = "web";

  private static final String PARAM_URL = "url";

  @Override
  public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
    boolean rv = false;
    if (DeepLinkUtils.isAppScheme(uri) && AUTHORITY_WEB.equalsIgnoreCase(uri.getAuthority())) {
      final String urlString = uri.getQueryParameter(PARAM_URL);
      if (urlString != null) {
        try {
          final String decodedUrlString = URLDecoder.decode(urlString, "UTF-8");
          // The uri is reassigned, so the extra and the log messages below use the decoded target.
          uri = Uri.parse(decodedUrlString);

          if (isHttpScheme(uri)) {
            Intent webActivityLaunchIntent =
                new Intent(context, FullScreenWebViewActivity.class);
            webActivityLaunchIntent.putExtra("ADDRESS_KEY", uri);
            ContextUtils.startActivity(context, webActivityLaunchIntent, options);

            rv = true;
          } else {
            Log.w(LOG_TAG, "Web uri \"" + uri + "\" does not use http or https scheme!");
          }
        } catch (Throwable t) {
          // A failure in decoding, parsing or starting the activity is logged and returns false.
          // The logged uri is the decoded one if parsing finished first.
          Log.e(LOG_TAG, "Could not handle web uri \"" + uri + "\"!", t);
        }
      }
    } else if (isHttpScheme(uri)) {
      // Reached only when the app-scheme "web" test fails. A "web" link with no url parameter
      // returns false without reaching this branch.
      Intent webActivityLaunchIntent =
          new Intent(context, FullScreenWebViewActivity.class);
      webActivityLaunchIntent.putExtra("ADDRESS_KEY", uri);
      ContextUtils.startActivity(context, webActivityLaunchIntent, options);

      rv = true;
    }

    return rv;
  }

  /**
   * The scheme is compared without regard to case; a relative URI with a null scheme gives false.
   */
  private static boolean isHttpScheme(@NonNull Uri uri) {
    final String scheme = uri.getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }
}
