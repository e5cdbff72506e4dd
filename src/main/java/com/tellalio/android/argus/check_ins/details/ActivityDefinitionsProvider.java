/*
 * Loads the bundled list of activity definitions once, on the first getInstance call, and serves
 * it read-only for the life of the process. A lookup by type and subtype scans the whole list,
 * preferring an exact subtype match and falling back to the type's entry without a subtype.
 */
package com.tellalio.android.argus.check_ins.details;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The catalogue of activity definitions shipped with the app (assets/activity_definitions.json).
 */
public class ActivityDefinitionsProvider {

    private static final String LOG_TAG = "ActivityDefinitions";
    private static final String ASSET_NAME = "activity_definitions.json";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ActivityDefinitionsProvider sInstance;

    private final List<ActivityDefinition> mActivities;

    /**
     * Package-private, so code in this package can build a provider from its own list;
     * unmodifiableList wraps the list without copying it, so later changes to the given list show
     * through.
     */
    ActivityDefinitionsProvider(List<ActivityDefinition> activities) {
        mActivities = Collections.unmodifiableList(activities);
    }

    public static ActivityDefinitionsProvider getInstance() {
        if (sInstance == null) {
            synchronized (ActivityDefinitionsProvider.class) {
                if (sInstance == null) {
                    sInstance = new ActivityDefinitionsProvider(load(ApplicationContextProvider.getApplicationContext()));
                }
            }
        }
        return sInstance;
    }

    private static List<ActivityDefinition> load(Context context) {
        // try-with-resources closes the asset stream whether parsing succeeds or fails.
        try (InputStream in = context.getAssets().open(ASSET_NAME)) {
            return ObjectMapperProvider.getSharedJsonInstance().readValue(in, new TypeReference<List<ActivityDefinition>>() {
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not read " + ASSET_NAME, e);
            // A missing or malformed asset gives an empty catalogue instead of an error; because
            // the instance is cached, the catalogue stays empty until the process restarts.
            return new ArrayList<>();
        }
    }

    public List<ActivityDefinition> getActivities() {
        return mActivities;
    }

    /**
     * The definition of the type and subtype (case-insensitive); for an unknown subtype, the
     * type's own definition without a subtype; else null.
     */
    public ActivityDefinition getActivityForType(String type, String subtype) {
        ActivityDefinition typeOnly = null;
        for (ActivityDefinition definition : mActivities) {
            if (definition.getType() != null && definition.getType().equalsIgnoreCase(type)) {
                // A null subtype matches only entries without a subtype; otherwise the subtype
                // comparison ignores case, so "Running"/"Trail" finds the entry with type
                // "running" and subtype "trail".
                if (subtype == null ? definition.getSubtype() == null : subtype.equalsIgnoreCase(definition.getSubtype())) {
                    return definition;
                }
                // The first exact match returns at once, while the fallback keeps the last entry
                // of the type without a subtype seen in the scan.
                if (definition.getSubtype() == null) {
                    typeOnly = definition;
                }
            }
        }
        return typeOnly;
    }
}
