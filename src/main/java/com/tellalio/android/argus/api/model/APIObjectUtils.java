package com.tellalio.android.argus.api.model;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Helpers for building and reading check-ins.
 */
public final class APIObjectUtils {

    /**
     * Large check-in properties that are loaded on demand. A check-in passed around without them
     * carries the key from {@link #createFragmentForProperty(String)} instead.
     */
    public static final Set<String> FRAGMENTS_PROPERTIES_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            APIObject.PROPERTY_PATH, APIObject.PROPERTY_WAVE_DATA, APIObject.PROPERTY_STEPS_PROFILE,
            APIObject.PROPERTY_HEART_RATE_PROFILE, APIObject.PROPERTY_DISTANCE_PROFILE, APIObject.PROPERTY_PACE_PROFILE,
            APIObject.PROPERTY_SPEED_PROFILE, APIObject.PROPERTY_CALORIE_PROFILE, APIObject.PROPERTY_CADENCE_PROFILE)));

    private static final String FRAGMENT_PROPERTY_PREFIX = "fragment_";
    private static final String REMOTE_ID_PREFIX = "android-";
    private static final String PREFERENCES_NAME = "APIObjectUtils";
    private static final String KEY_INSTALLATION_ID = "installationId";

    private APIObjectUtils() {
    }

    /** Name of the marker key telling that the property was left out of a check-in. */
    public static String createFragmentForProperty(String property) {
        return FRAGMENT_PROPERTY_PREFIX + property;
    }

    /** The check-in with the earliest timestamp, or null for a null or empty list. */
    public static ICheckIn getOldestCheckIn(List<? extends ICheckIn> checkIns) {
        ICheckIn oldest = null;
        if (checkIns != null) {
            for (ICheckIn checkIn : checkIns) {
                if (checkIn != null && (oldest == null || checkIn.getTimeStamp() < oldest.getTimeStamp())) {
                    oldest = checkIn;
                }
            }
        }
        return oldest;
    }

    public static CheckIn createCheckInWithCurrentUserId(ActivityDefinition activityDefinition) {
        CheckIn checkIn = new CheckIn(activityDefinition);
        tryAttachCurrentUserIdToCheckIn(checkIn);
        return checkIn;
    }

    /** Sets the signed-in user as the owner; returns false when nobody is signed in. */
    public static boolean tryAttachCurrentUserIdToCheckIn(CheckIn checkIn) {
        Session session = SessionController.getDefaultSession();
        if (session == null || session.getUserId() == null) {
            return false;
        }
        checkIn.setUserId(session.getUserId());
        return true;
    }

    /** The "photos" property for one photo: [{"url": "<uri>"}]. */
    public static ArrayList<HashMap<String, Object>> createPhotoJsonObject(Uri photoUri) {
        HashMap<String, Object> photo = new HashMap<>();
        photo.put(APIObject.PROPERTY_URL, photoUri.toString());
        ArrayList<HashMap<String, Object>> photos = new ArrayList<>();
        photos.add(photo);
        return photos;
    }

    /** The address of the first photo of the check-in, or null. */
    public static String getPhotoUri(ICheckIn checkIn) {
        List<Object> photos = checkIn != null ? checkIn.<Object>getPropertyAsList(APIObject.PROPERTY_PHOTOS) : null;
        if (photos != null && !photos.isEmpty() && photos.get(0) instanceof Map) {
            Object url = ((Map<?, ?>) photos.get(0)).get(APIObject.PROPERTY_URL);
            return url != null ? url.toString() : null;
        }
        return null;
    }

    /** Prefix of the remote ids made on this device, e.g. "android-9774d56d682e549c". */
    public static String getDeviceSpecificRemoteIdPrefix() {
        Context context = ApplicationContextProvider.getApplicationContext();
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.isEmpty()) {
            android.content.SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            deviceId = preferences.getString(KEY_INSTALLATION_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_INSTALLATION_ID, deviceId).apply();
            }
        }
        return REMOTE_ID_PREFIX + deviceId;
    }

    /** A new client-side id, unique across devices. */
    public static String generateNewRemoteId() {
        return getDeviceSpecificRemoteIdPrefix() + "-" + UUID.randomUUID().toString();
    }
}
