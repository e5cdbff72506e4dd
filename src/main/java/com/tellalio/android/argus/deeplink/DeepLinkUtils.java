package com.tellalio.android.argus.deeplink;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.TemplateDefinition;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;

/**
 * <p>
 * Constants and uri generators class.
 * </p>
 */
public final class DeepLinkUtils {

    private final static String LOG_TAG = "DeepLinkUtils";

    /**
     * Primary scheme that isAppScheme matches case-insensitively; it is also the scheme prepended
     * to relative URIs when ParseDeepLinkActivity resolves them.
     */
    public final static String SCHEME = "com.tellalio.android.sleeptime";

    /**
     * Second accepted scheme, which isAppScheme compares case-sensitively, unlike SCHEME.
     */
    public final static String SCHEME_COMPATIBILITY = "com.tellalio.iphone.argus";

    public final static String SCHEME_HTTP = "http";
    public final static String SCHEME_HTTPS = "https";

    public final static String FILE_SCHEME = "file";

    public final static String PATH_SETUP = "setup";
    public final static String PATH_RECORDER = "recorder";
    /**
     * The value holds a slash, but the Uri constants below join it by string concatenation before
     * Uri.parse, so it ends up as two path segments.
     */
    public final static String PATH_RECORDER_PAUSE = "recorder/pause";
    public final static String PATH_RECORDER_RESUME = "recorder/resume";
    public final static String PATH_RECORDER_STOP = "recorder/stop";
    public final static String PATH_ADD = "add";
    public final static String PATH_FIND = "find";

    public final static String PARAM_USER_ID_KEY = "userid";

    public final static String PARAM_TYPE_KEY = "type";
    public final static String PARAM_SUBTYPE_KEY = "subtype";
    public final static String PARAM_ADD_WAY_KEY = "addway";
    public final static String PARAM_ADD_WAY_VALUE_LOG = "log";
    public final static String PARAM_ADD_WAY_VALUE_RECORD = "record";
    public final static String PARAM_JSON_KEY = "json";
    public final static String PARAM_TAGS_KEY = "tags";

    public final static String AUTHORITY_MY_ACTIVITY = "myactivity";
    public final static String AUTHORITY_NOTIFICATIONS = "notifications";
    public final static String AUTHORITY_NEWS_FEED = "newsfeed";
    public final static String AUTHORITY_DISCOVER = "discover";
    public final static String AUTHORITY_CHECK_INS = "checkins";
    public final static String AUTHORITY_CALORIES = "calories";
    public final static String AUTHORITY_CHECK_IN = "checkin";
    public final static String AUTHORITY_SIGNOUT = "signout";
    public final static String AUTHORITY_DEVICES = "devices";
    public final static String AUTHORITY_EMAIL_FRIEND_REQUEST = "emailfriendrequest";
    public final static String AUTHORITY_ACCEPT_FRIEND_REQUEST = "friendRequest";
    public final static String AUTHORITY_CHALLENGE = "challenge";
    public final static String AUTHORITY_FRIENDS = "friends";
    public final static String AUTHORITY_USER = "user";

    public final static Uri URI_MY_ACTIVITY = Uri.parse(SCHEME + "://" + AUTHORITY_MY_ACTIVITY);
    public final static Uri URI_NOTIFICATIONS = Uri.parse(SCHEME + "://" + AUTHORITY_NOTIFICATIONS);
    public final static Uri URI_NEWS_FEED = Uri.parse(SCHEME + "://" + AUTHORITY_NEWS_FEED);
    public final static Uri URI_DISCOVER = Uri.parse(SCHEME + "://"+ AUTHORITY_DISCOVER);
    public final static Uri URI_EMAIL_FRIEND_REQUEST = Uri.parse(SCHEME + "://" + AUTHORITY_EMAIL_FRIEND_REQUEST);
    public final static Uri URI_SIGN_OUT = Uri.parse(SCHEME + "://" + AUTHORITY_SIGNOUT);
    public final static Uri URI_DEVICES = Uri.parse(SCHEME + "://" + AUTHORITY_DEVICES);
    public final static Uri URI_CALORIES_SETUP = Uri.parse(SCHEME + "://" + AUTHORITY_CALORIES +"/" + PATH_SETUP);
    public final static Uri URI_RECORDER = Uri.parse(SCHEME + "://" + AUTHORITY_CHECK_INS +"/" + PATH_RECORDER);
    public final static Uri URI_RECORDER_PAUSE = Uri.parse(SCHEME + "://" + AUTHORITY_CHECK_INS +"/" + PATH_RECORDER_PAUSE);
    public final static Uri URI_RECORDER_RESUME = Uri.parse(SCHEME + "://" + AUTHORITY_CHECK_INS +"/" + PATH_RECORDER_RESUME);
    public final static Uri URI_RECORDER_STOP = Uri.parse(SCHEME + "://" + AUTHORITY_CHECK_INS +"/" + PATH_RECORDER_STOP);

    public static boolean isAppScheme (Uri uri) {
        // A relative URI has no scheme, so it counts as an app link;
        // ParseDeepLinkActivity.resolveReceivedUrl later makes such URIs absolute with SCHEME.
        return uri != null && (uri.isRelative() || SCHEME.equalsIgnoreCase(uri.getScheme()) || SCHEME_COMPATIBILITY.equals(uri.getScheme()));
    }

    /**
     * Returns null instead of throwing when building fails. A null activityDefinition throws
     * inside the try and is caught, as is a JSON serialisation error.
     */
    public static Uri newCheckInAddUri (ActivityDefinition activityDefinition) {
        Uri result = null;
        try {
            // Initialize builder
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(SCHEME);
            uriBuilder.authority(AUTHORITY_CHECK_INS);
            uriBuilder.appendPath(PATH_ADD);
            // Add query parameters
            TemplateDefinition templateDefinition = activityDefinition.getTemplate();
            // With no template, the link carries plain query parameters, e.g.
            // ?type=walk&subtype=fast, and subtype is omitted when null. appendQueryParameter
            // percent-encodes each value.
            if (templateDefinition == null) {
                final String type = activityDefinition.getType();
                final String subtype = activityDefinition.getSubtype();
                uriBuilder.appendQueryParameter(PARAM_TYPE_KEY, type);
                if (subtype != null) {
                    uriBuilder.appendQueryParameter(PARAM_SUBTYPE_KEY, subtype);
                }
            } else {
                final String type = activityDefinition.getType();
                final String subtype = activityDefinition.getSubtype();
                // With a template, type, optional subtype and the template value are packed into
                // one JSON object, e.g. {"type":"walk","value":...}, and sent as the single json
                // parameter.
                final ObjectNode jsonNode = new ObjectNode(JsonNodeFactory.instance);
                jsonNode.put(PARAM_TYPE_KEY, type);
                if (subtype != null) {
                    jsonNode.put(PARAM_SUBTYPE_KEY, subtype);
                }
                jsonNode.put("value", templateDefinition.getValue());

                // writeValueAsString can throw a checked Jackson exception; the catch below turns
                // it into a null result.
                final String json = ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(jsonNode);
                uriBuilder.appendQueryParameter(PARAM_JSON_KEY, json);
            }
            // Build result
            result = uriBuilder.build();
        } catch (Throwable t) {
            // Logged with the cause; callers see only the null return.
            Log.e(LOG_TAG, "Could not create uri for deep link!", t);
        }
        return result;
    }

    /**
     * Every field starts as an already URL-encoded placeholder, and each lookup that is skipped or
     * fails leaves its placeholder, so the method always returns a parseable Uri.
     */
    public static Uri newFeedbackUri (Context context, UserProfile userProfile) {
        String versionString = "%3F";
        String appVersionName = null;
        String userEmail = "%3F";
        String userId = "%3F";
        String deviceModel = "%3F";
        // Try to fill the max feedback info
        if (context != null) {
            try {
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                appVersionName = packageInfo.versionName;
                final int appVersionCode = packageInfo.versionCode;
                // Prepare versionString
                if (appVersionCode == 0) {
                    versionString = URLEncoder.encode(String.format("%s (developers build)", appVersionName), "UTF-8");
                } else {
                    versionString = URLEncoder.encode(String.format("%s", appVersionName), "UTF-8");
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not get version string!", t);
            }
        }
        if (userProfile != null) {
            if (userProfile.getEmail() != null) {
                try {
                    // Encoding keeps characters such as '@' and '&' in the email from breaking the
                    // query string (e.g. '@' becomes %40).
                    userEmail = URLEncoder.encode(userProfile.getEmail(), "UTF-8");
                } catch (Throwable ignored) {
                }
            }
            if (userProfile.getId() != null) {
                try {
                    userId = URLEncoder.encode(userProfile.getId(), "UTF-8");
                } catch (Throwable ignored) {
                }
            }
        }
        // The device model often has spaces, which are encoded the same way as the version.
        if (Build.MODEL != null) {
            try {
                deviceModel = URLEncoder.encode(Build.MODEL, "UTF-8");
            } catch (Throwable ignored) {
            }
        }
        // The values are concatenated raw, which is why every branch above URL-encodes its value
        // or keeps the encoded placeholder.
        final String uri = "https://docs.google.com/forms/d/FEEDBACK_FORM_ID/viewform?entry.1068777653&entry.1643206267&entry.983825130="
                + deviceModel + "&entry.342734724=" + versionString + "&entry.1150846074="
                + userEmail + "&entry.904675322=" + userId;
        // Build result
        return Uri.parse(uri);
    }

    /**
     * Returns the text after the last '#', or null for null or empty input. "a#b#c" gives "c",
     * "#x" gives "x", and "abc#" gives null because split drops trailing empty strings and leaves
     * one element.
     */
    @Nullable
    public static String getTypeSubTypeString(String qs) {
        String result = null;
        if (!TextUtils.isEmpty(qs)) {
            String[] splits = qs.split("#");
            if (splits.length >= 2) {
                result = splits[splits.length - 1];
            }
        }
        return result;
    }

    /**
     * Splits on '&' and takes the first piece that starts with prefix. prefix "type=" on
     * "a=1&type=walk" gives "walk". Null comes back when nothing matches or qs is empty.
     */
    @Nullable
    public static String getPrefixFromPart(String prefix, String qs) {
        String result = null;
        if (!TextUtils.isEmpty(qs)) {
            String[] splits = qs.split("&");
            for(String split : splits) {
                if(split.startsWith(prefix)) {
                    // replace removes every occurrence of prefix in the piece, not only the
                    // leading one, so "type=type=x" gives "x".
                    result = split.replace(prefix, "");
                    break;
                }
            }
        }
        return result;
    }
}
