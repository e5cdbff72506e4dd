/*
 * Handles community authorities of the app scheme, compared case-insensitively. The friends,
 * friend-request and email branches each build an intent that is started at the end with the
 * caller's options. The user branch starts the user page itself and returns at once, but only when
 * the context is an activity and the uri has a path. Anything else, including a user link from a
 * non-activity context, returns false.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.community.FriendsAndFollowersActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.utils.ContextUtils;

/**
 * Community links: {@code friends} and {@code friendRequest} open the friends and followers
 * screen, {@code emailfriendrequest} writes an invitation e-mail, {@code user/<id>} opens the user's
 * page (from an activity).
 */
public class UserUriHandler implements UriHandler {

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        if (!DeepLinkUtils.isAppScheme(uri)) {
            return false;
        }
        // The authority may be null, in which case every equalsIgnoreCase check fails and the link
        // is declined.
        final String authority = uri.getAuthority();
        final Intent intent;
        if (DeepLinkUtils.AUTHORITY_FRIENDS.equalsIgnoreCase(authority)
                || DeepLinkUtils.AUTHORITY_ACCEPT_FRIEND_REQUEST.equalsIgnoreCase(authority)) {
            intent = new Intent(context, FriendsAndFollowersActivity.class);
        } else if (DeepLinkUtils.AUTHORITY_EMAIL_FRIEND_REQUEST.equalsIgnoreCase(authority)) {
            // The invitation's subject and HTML body come from string resources, and Html.fromHtml
            // turns the markup into styled text for the send intent.
            Intent email = new Intent(Intent.ACTION_SEND).setType("text/html")
                    .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.settings_invite_subject))
                    .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(context.getString(R.string.settings_invite_content)));
            // The chooser lets the user pick the sending app each time, with the resource text as
            // its title.
            intent = Intent.createChooser(email, context.getString(R.string.layout_invite_friend_by_email));
        } else if (DeepLinkUtils.AUTHORITY_USER.equalsIgnoreCase(authority) && context instanceof Activity
                && !uri.getPathSegments().isEmpty()) {
            // This start method takes an Activity, which is why the context must be one, and the
            // options bundle is not passed here. The first path segment is the id, so user/42
            // opens 42.
            UserDetailsActivity.start((Activity) context, null, uri.getPathSegments().get(0));
            return true;
        } else {
            return false;
        }
        ContextUtils.startActivity(context, intent, options);
        return true;
    }
}
