/*
 * Handles the check-ins authority by path: the pause and resume paths send an action to the motion
 * monitor service, the recorder and stop paths bring the GPS recording screen forward, and only
 * the add path goes on to resolve a type. For add, type, subtype and value come from query
 * parameters or from a JSON object that replaces them, an activity definition is looked up, and
 * the screen opened depends on the type, category and value definitions. Returning false means the
 * URI was not handled here.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.HeartRateResolverActivity;
import com.tellalio.android.argus.check_ins.details.SleepTimeResolverActivity;
import com.tellalio.android.argus.check_ins.details.StatusAndPhotoUpdateActivity;
import com.tellalio.android.argus.check_ins.details.UserActivityResolverActivity;
import com.tellalio.android.argus.check_ins.gps.MotionProcessorActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.main_menu.SelectActivity;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.util.ArrayList;

/**
 * {@code checkins/add[?type=&subtype=|?json=]} starts the check-in screen of the activity (the
 * picker without a type, the manual log for plain values; a templated value is checked in at once),
 * {@code checkins/recorder[/pause|/resume|/stop]} drives the running GPS recording. Consumed
 * calories are left to SetupCaloriesUriHandler.
 */
public class CheckInsAddUriHandler implements UriHandler {
    private static final String LOG_TAG = "CheckInsAddUriHandler";

    /**
     * The motion monitor service receives this prefix with PAUSE or RESUME appended as its action.
     */
    private static final String MOTION_ACTION_PREFIX = "com.tellalio.android.sleeptime.sensor.ARGUS_MOTION_PROCESSOR_";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        if (!DeepLinkUtils.isAppScheme(uri) || !DeepLinkUtils.AUTHORITY_CHECK_INS.equalsIgnoreCase(uri.getAuthority())) {
            return false;
        }
        // A missing path becomes an empty string so the comparisons below need no null check;
        // lower-casing makes them ignore the link's letter case.
        final String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        if (path.equals("/" + DeepLinkUtils.PATH_RECORDER_PAUSE) || path.equals("/" + DeepLinkUtils.PATH_RECORDER_RESUME)) {
            Intent intent = new Intent(context, MotionMonitorService.class);
            // endsWith tells the two accepted paths apart: a path ending in pause sends PAUSE, the
            // other one RESUME.
            intent.putExtra("ActionType", MOTION_ACTION_PREFIX + (path.endsWith("pause") ? "PAUSE" : "RESUME"));
            context.startService(intent);
            return true;
        }
        if (path.equals("/" + DeepLinkUtils.PATH_RECORDER) || path.equals("/" + DeepLinkUtils.PATH_RECORDER_STOP)) {
            Intent intent = new Intent(context, MotionProcessorActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing recording screen back instead of
            // stacking a new one; EXTRA_STOP is true only for the stop path.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(MotionProcessorActivity.EXTRA_STOP, path.endsWith("stop"));
            ContextUtils.startActivity(context, intent, options);
            return true;
        }
        if (!path.equals("/" + DeepLinkUtils.PATH_ADD)) {
            return false;
        }
        String type = uri.getQueryParameter(DeepLinkUtils.PARAM_TYPE_KEY);
        String subtype = uri.getQueryParameter(DeepLinkUtils.PARAM_SUBTYPE_KEY);
        String value = null;
        final String json = uri.getQueryParameter(DeepLinkUtils.PARAM_JSON_KEY);
        // When json is present it overrides type and subtype even if they were also given as
        // parameters; a field missing from the JSON becomes null rather than keeping the query
        // value.
        if (json != null) {
            try {
                JsonNode node = ObjectMapperProvider.getSharedJsonInstance().readTree(json);
                type = node.path(DeepLinkUtils.PARAM_TYPE_KEY).asText(null);
                subtype = node.path(DeepLinkUtils.PARAM_SUBTYPE_KEY).asText(null);
                value = node.path("value").asText(null);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not read check-in json \"" + json + "\"!", e);
                // Unreadable JSON leaves the link unhandled instead of opening a screen with
                // partial data.
                return false;
            }
        }
        // Without a type the activity picker opens, with the optional add-way parameter forwarded.
        if (type == null) {
            Intent intent = new Intent(context, SelectActivity.class);
            final String addWay = uri.getQueryParameter(DeepLinkUtils.PARAM_ADD_WAY_KEY);
            if (addWay != null) {
                intent.putExtra(DeepLinkUtils.PARAM_ADD_WAY_KEY, addWay);
            }
            ContextUtils.startActivity(context, intent, options);
            return true;
        }
        if ("consumedcalories".equals(type)) {
            return false;
        }
        final ActivityDefinition definition = ActivityDefinitionsProvider.getInstance().getActivityForType(type, subtype);
        if (definition == null) {
            Log.e(LOG_TAG, "ActivityDefinition not found for type \"" + type + "\" and subtype \"" + subtype + "\"!");
            return false;
        }
        // A value can only come from the JSON; it makes the check-in at once, without any entry
        // screen.
        if (value != null) {
            checkInValue(context, definition, value);
            return true;
        }
        final Intent intent;
        // Type names are compared exactly, with case, while the GPS category ignores case; the
        // checks run in this order, so a named type wins over its category and value definitions.
        if ("sleepreport".equals(type)) {
            intent = new Intent(context, SleepTimeResolverActivity.class);
            intent.putExtra(SleepTimeResolverActivity.EXTRA_ACTIVITY_DEFINITION_KEY, (Parcelable) definition);
        } else if ("heartrate".equals(type)) {
            intent = new Intent(context, HeartRateResolverActivity.class);
            intent.putExtra(HeartRateResolverActivity.EXTRA_ACTIVITY_DEFINITION_KEY, (Parcelable) definition);
            // Every repeated tags parameter is passed on in one list.
            intent.putStringArrayListExtra(HeartRateResolverActivity.EXTRA_TAGS_KEY,
                    new ArrayList<>(uri.getQueryParameters(DeepLinkUtils.PARAM_TAGS_KEY)));
        } else if ("status".equals(type) || "food".equals(type)) {
            // Status and food open through their own launcher, which takes neither the context nor
            // the options.
            StatusAndPhotoUpdateActivity.launchActivity(type, subtype);
            return true;
        } else if ("GPS".equalsIgnoreCase(definition.getCategory())) {
            intent = new Intent(context, MotionProcessorActivity.class);
            intent.putExtra(MotionProcessorActivity.EXTRA_ACTIVITY_DEFINITION_KEY, (Parcelable) definition);
        } else if (definition.getValueDefinitions() != null && !definition.getValueDefinitions().isEmpty()) {
            intent = new Intent(context, UserActivityResolverActivity.class);
            intent.putExtra(UserActivityResolverActivity.EXTRA_ACTIVITY_DEFINITION_KEY, (Parcelable) definition);
            // Uses the logged-in profile when there is one, else the profile for a user who is not
            // logged in.
            UserProfileRetriever retriever = new UserProfileRetriever();
            UserProfile profile = retriever.forceRetrieve(UserProfileSources.LOGGED);
            intent.putExtra(UserActivityResolverActivity.EXTRA_USER_PROFILE_KEY,
                    (Parcelable) (profile != null ? profile : retriever.forceRetrieve(UserProfileSources.NOT_LOGGED)));
        } else {
            Log.e(LOG_TAG, "No check-in screen for type \"" + type + "\" and subtype \"" + subtype + "\"!");
            return false;
        }
        ContextUtils.startActivity(context, intent, options);
        return true;
    }

    /**
     * The value is stored as a Double when it parses as a number, such as "72.5", and otherwise as
     * the raw string; the check-in goes to the sync service for insertion and its detail screen
     * opens at once.
     */
    private static void checkInValue(Context context, ActivityDefinition definition, String value) {
        final CheckIn checkIn = new CheckIn(definition);
        try {
            checkIn.setProperty("value", Double.valueOf(value));
        } catch (NumberFormatException e) {
            checkIn.setProperty("value", value);
        }
        Intent intent = new Intent(context, CheckInsSyncService.class);
        intent.putExtra("ACTION TYPE", "INSERT");
        intent.putExtra("CHECK IN", checkIn);
        context.startService(intent);
        CheckinDetailActivity.start(checkIn);
    }
}
