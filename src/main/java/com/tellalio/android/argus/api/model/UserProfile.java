/*
 * Keeps a user's profile and app settings as a Jackson model whose boxed fields stay null when no
 * value was sent; plain getters return the raw value, while overloads taking a default or ending
 * in OrDefault fill the gaps. Copying, comparing, diffing and parcelling all go through the shared
 * ObjectMapper's JSON form, so every @JsonProperty field takes part in each. The static side picks
 * the current profile from the signed-in or the local store depending on the session, and keeps
 * one premium status shared by all instances.
 */
package com.tellalio.android.argus.api.model;

import android.net.Uri;
import android.os.Parcel;

import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.utils.CaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Profile and settings of a user, as the server keeps them under "general" of v2/users/me.
 * Every field may be absent (null); the getters with a default argument fill the gaps.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class UserProfile extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    /**
     * Parcelling goes through JSON, so all annotated fields travel while the static premium status
     * does not.
     */
    public static final Creator<UserProfile> CREATOR = JsonParcels.creator(UserProfile.class);

    /**
     * Stride length is estimated as height times these factors; e.g. a height of 1.80 m gives
     * 0.747 m walking and 1.17 m running.
     */
    private static final double WALKING_STRIDE_PER_HEIGHT = 0.415;
    private static final double RUNNING_STRIDE_PER_HEIGHT = 0.65;
    /**
     * Accuracy is the share of five known fields, so 0.8 means at least four of them.
     */
    private static final float CALORIES_ACCURACY_COMPLETE = 0.8f;

    /**
     * Static and volatile: one status for the whole process, visible to all threads once set, and
     * left out of JSON mapping because Jackson skips static fields.
     */
    private static volatile PremiumStatus sPremiumStatus;

    @JsonProperty(PROPERTY_ID)
    private String mId;
    @JsonProperty(PROPERTY_NAME)
    private String mName;
    @JsonProperty(PROPERTY_FIRST_NAME)
    private String mFirstName;
    @JsonProperty(PROPERTY_EMAIL)
    private String mEmail;
    @JsonProperty(PROPERTY_ABOUT)
    private String mAbout;
    @JsonProperty(PROPERTY_BIRTHDAY)
    private Date mBirthday;
    @JsonProperty(PROPERTY_GENDER)
    private Gender mGender;
    @JsonProperty(PROPERTY_HEIGHT)
    private Double mHeight;
    @JsonProperty(PROPERTY_WEIGHT)
    private Double mWeight;
    @JsonProperty(PROPERTY_WEIGHT_TIMESTAMP)
    private Long mWeightTimestamp;
    @JsonProperty(PROPERTY_UNITS)
    private UnitsType mUnits;
    @JsonProperty(PROPERTY_BODY_TYPE)
    private BodyType mBodyType;
    @JsonProperty(PROPERTY_TIMEZONE)
    private String mTimeZone;
    @JsonProperty(PROPERTY_PICTURE)
    private String mPicture;
    @JsonProperty(PROPERTY_BACKGROUND)
    private String mBackground;
    @JsonProperty(PROPERTY_WALKING_STRIDE_LENGTH)
    private Double mWalkingStrideLength;
    @JsonProperty(PROPERTY_RUNNING_STRIDE_LENGTH)
    private Double mRunningStrideLength;
    @JsonProperty(PROPERTY_AUTOMATIC_STRIDE_CALCULATION)
    private Boolean mAutomaticStrideCalculation;
    @JsonProperty(PROPERTY_LOCATION_CLIENT_TYPE)
    private LocationClientType mLocationClientType;
    @JsonProperty(PROPERTY_SAVE_PHOTOS_TO_GALLERY)
    private Boolean mSavePhotosToGallery;
    /**
     * Goal values are arbitrary JSON values keyed by goal name; the map is created only by the
     * first setGoal.
     */
    @JsonProperty(PROPERTY_GOALS)
    private HashMap<String, Object> mGoals;
    @JsonProperty(PROPERTY_SLEEPTIME_RINGTONE)
    private String mRingtone;
    @JsonProperty(PROPERTY_SLEEPTIME_RINGTONE_VOLUME)
    private Double mRingtoneVolume;
    @JsonProperty(PROPERTY_SLEEPTIME_SNOOZE_TYPE)
    private SnoozeType mSnoozeType;
    @JsonProperty(PROPERTY_SLEEPTIME_SNOOZE_ENABLE)
    private Boolean mSnoozeEnabled;
    @JsonProperty(PROPERTY_SLEEPTIME_SNOOZE_DURATION)
    private Integer mSnoozeDuration;
    @JsonProperty(PROPERTY_SLEEPTIME_VIBRATE_ENABLE)
    private Boolean mVibrateEnabled;
    @JsonProperty(PROPERTY_SLEEPTIME_WAKE_UP_PHASE)
    private Integer mWakeUpPhase;
    @JsonProperty(PROPERTY_HEARTRATE_BEEP_WITH_PULSE)
    private Boolean mBeepWithPulse;
    @JsonProperty(PROPERTY_HEARTRATE_AUTO_STOP)
    private Boolean mAutoMeasureStop;
    @JsonProperty(PROPERTY_HEARTRATE_BASED_ON_AGE)
    private Boolean mBasedOnAge;
    @JsonProperty(PROPERTY_HEARTRATE_RESTING_HR)
    private Integer mRestingHeartRate;
    @JsonProperty(PROPERTY_HEARTRATE_MAXIMUM_HR)
    private Integer mMaximumHeartRate;

    /**
     * Used by Jackson and by callers; all fields start null.
     */
    public UserProfile() {
    }

    /**
     * Copies by writing other to JSON and reading that text into this instance, so nested values
     * such as the goals map come out as new objects; a mapping failure becomes an
     * IllegalStateException.
     */
    public UserProfile(UserProfile other) {
        try {
            ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            mapper.readerForUpdating(this).readValue(mapper.writeValueAsString(other));
        } catch (IOException e) {
            throw new IllegalStateException("Could not copy user profile", e);
        }
    }

    /**
     * The profile of the signed-in user, or the locally kept one when nobody is signed in.
     */
    public static UserProfile getDefaultUserProfile() {
        // A kept signed-in profile wins; only when there is none is the local profile returned.
        UserProfile logged = Store.getLogged();
        return logged != null ? logged : Store.getNonLogged();
    }

    /**
     * Picks the store by whether SessionController has a default session at the moment of the
     * call, so a profile set before sign-in goes to the local store.
     */
    public static void setDefaultUserProfile(UserProfile userProfile) {
        if (SessionController.getDefaultSession() != null) {
            UserProfileManager.setLoggedUserProfile(userProfile);
        } else {
            UserProfileManager.setNonLoggedUserProfile(userProfile);
        }
    }

    /**
     * Returns whatever setPremiumStatus stored last, or null before the first call;
     * PremiumStatus.isPremium(status) accepts that null.
     */
    public static PremiumStatus getPremiumStatus() {
        return sPremiumStatus;
    }

    public static void setPremiumStatus(PremiumStatus premiumStatus) {
        sPremiumStatus = premiumStatus;
    }

    /**
     * The fields of newProfile that differ from oldProfile (the id always excluded), or null when
     * none does.
     */
    public static UserProfile generateDifferenceUserProfile(UserProfile oldProfile, UserProfile newProfile) {
        if (newProfile == null) {
            return null;
        }
        ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
        ObjectNode newTree = mapper.valueToTree(newProfile);
        // With no old profile an empty node is compared against, so every field of the new one
        // counts as changed.
        JsonNode oldTree = oldProfile != null ? mapper.valueToTree(oldProfile) : mapper.createObjectNode();
        // The id is removed before comparing, so it never appears in the result even when it
        // differs.
        newTree.remove(PROPERTY_ID);
        // Only keys of the new tree are visited, so a field present in the old tree but missing
        // from the new one is not reported. Equality is deep JsonNode equality; e.g. old weight 70
        // and new weight 72 with the same name leaves just the weight.
        for (Iterator<Map.Entry<String, JsonNode>> it = newTree.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> field = it.next();
            if (field.getValue().equals(oldTree.get(field.getKey()))) {
                it.remove();
            }
        }
        // Nothing changed: null instead of an empty profile.
        if (newTree.size() == 0) {
            return null;
        }
        try {
            // The remaining fields build a fresh profile whose other fields are null.
            return mapper.treeToValue(newTree, UserProfile.class);
        } catch (IOException e) {
            throw new IllegalStateException("Could not build user profile difference", e);
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getAbout() {
        return mAbout;
    }

    public void setAbout(String about) {
        mAbout = about;
    }

    public Uri getPictureUri(int widthPx) {
        return sizedUri(mPicture, widthPx);
    }

    /**
     * A null URI clears the stored value, after which getPictureUri returns null.
     */
    public void setPictureUri(Uri uri) {
        mPicture = uri != null ? uri.toString() : null;
    }

    public Uri getBackgroundUri(int widthPx) {
        return sizedUri(mBackground, widthPx);
    }

    public void setBackgroundUri(Uri uri) {
        mBackground = uri != null ? uri.toString() : null;
    }

    /**
     * Null or empty text gives null. A positive width is appended as a size query parameter only
     * for http and https, e.g. width 200 adds size=200; other schemes and widths of zero or less
     * return the parsed URI unchanged.
     */
    private static Uri sizedUri(String value, int widthPx) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if (widthPx > 0 && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            uri = uri.buildUpon().appendQueryParameter("size", String.valueOf(widthPx)).build();
        }
        return uri;
    }

    /**
     * Needs a name that is not blank after trimming and any non-null picture value; e.g. a name of
     * only spaces fails.
     */
    public boolean isSocialSetupComplete() {
        return mName != null && !mName.trim().isEmpty() && mPicture != null;
    }

    public Date getBirthday() {
        return mBirthday;
    }

    public void setBirthday(Date birthday) {
        mBirthday = birthday;
    }

    /**
     * Counts full years from the birthday to now in the device's default time zone, taking one off
     * when this year's birthday has not come yet; e.g. a birthday on day 15 of a month checked on
     * day 14 of that month gives the year difference minus one.
     */
    public int getAgeOrDefault() {
        if (mBirthday != null) {
            Calendar now = Calendar.getInstance();
            Calendar birth = Calendar.getInstance();
            birth.setTime(mBirthday);
            int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                    || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            // An age of zero or less, as for a birthday in the future or less than a year ago,
            // falls through to the default.
            if (age > 0) {
                return age;
            }
        }
        // Reached with no birthday or a non-positive age; the result is DEFAULT_USER_AGE divided
        // by 86400000 * 364, cut to an int.
        return (int) (CaloriesStatisticsCalculator.DEFAULT_USER_AGE / (86400000L * 364));
    }

    public Gender getGender() {
        return mGender;
    }

    /**
     * Returns the given default only when no gender was set; a stored UNKNOWN is returned as is.
     */
    public Gender getGender(Gender defaultValue) {
        return mGender != null ? mGender : defaultValue;
    }

    public Gender getGenderOrDefault() {
        return getGender(Gender.UNKNOWN);
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    /** Height in metres. */
    public Double getHeight() {
        return mHeight;
    }

    /**
     * Falls back only on null, so a stored 0 is returned unchanged.
     */
    public double getHeight(double defaultValue) {
        return mHeight != null ? mHeight : defaultValue;
    }

    /**
     * Uses the calorie calculator's default height when none is set; both stride estimates rely on
     * this.
     */
    public double getHeightOrDefault() {
        return getHeight(CaloriesStatisticsCalculator.DEFAULT_USER_HEIGHT);
    }

    public void setHeight(Double height) {
        mHeight = height;
    }

    /** Weight in kilograms. */
    public Double getWeight() {
        return mWeight;
    }

    public double getWeight(double defaultValue) {
        return mWeight != null ? mWeight : defaultValue;
    }

    public double getWeightOrDefault() {
        return getWeight(CaloriesStatisticsCalculator.DEFAULT_USER_WEIGHT);
    }

    public void setWeight(Double weight) {
        mWeight = weight;
    }

    /**
     * Boxed field, so callers choose what a missing timestamp means.
     */
    public long getWeightTimestamp(long defaultValue) {
        return mWeightTimestamp != null ? mWeightTimestamp : defaultValue;
    }

    /**
     * Takes a primitive, so it can set but never clear the timestamp.
     */
    public void setWeightTimestamp(long weightTimestamp) {
        mWeightTimestamp = weightTimestamp;
    }

    public BodyType getBodyType() {
        return mBodyType;
    }

    public void setBodyType(BodyType bodyType) {
        mBodyType = bodyType;
    }

    /**
     * Share (0..1) of the calorie-relevant fields that are set: weight, height, birthday, gender
     * and body type.
     */
    public float calculateCaloriesAccuracy() {
        // Each of five fields adds one when known; gender counts only as MALE or FEMALE and body
        // type only when set and not UNKNOWN. E.g. weight, height and birthday set, gender FEMALE,
        // body type null: 4 / 5 = 0.8.
        int known = 0;
        known += mWeight != null ? 1 : 0;
        known += mHeight != null ? 1 : 0;
        known += mBirthday != null ? 1 : 0;
        known += (mGender == Gender.MALE || mGender == Gender.FEMALE) ? 1 : 0;
        known += (mBodyType != null && mBodyType != BodyType.UNKNOWN) ? 1 : 0;
        return known / 5f;
    }

    /**
     * Inclusive threshold: 4 / 5f is the same float as 0.8f, so four known fields pass and three
     * (0.6) do not.
     */
    public static boolean isCaloriesSetupCompleteForAccuracy(float accuracy) {
        return accuracy >= CALORIES_ACCURACY_COMPLETE;
    }

    public UnitsType getUnits() {
        return mUnits;
    }

    public UnitsType getUnits(UnitsType defaultValue) {
        return mUnits != null ? mUnits : defaultValue;
    }

    public UnitsType getUnitsOrDefault() {
        return getUnits(UnitsType.DEFAULT);
    }

    public void setUnits(UnitsType units) {
        mUnits = units;
    }

    /**
     * No stored id means the device's default zone; an id TimeZone does not recognise yields GMT,
     * as TimeZone.getTimeZone does for unknown ids.
     */
    public TimeZone getTimeZone() {
        return mTimeZone != null ? TimeZone.getTimeZone(mTimeZone) : TimeZone.getDefault();
    }

    /** Walking stride length in metres. */
    public Double getWalkingStrideLength() {
        return mWalkingStrideLength;
    }

    public void setWalkingStrideLength(Double walkingStrideLength) {
        mWalkingStrideLength = walkingStrideLength;
    }

    /** Running stride length in metres. */
    public Double getRunningStrideLength() {
        return mRunningStrideLength;
    }

    public void setRunningStrideLength(Double runningStrideLength) {
        mRunningStrideLength = runningStrideLength;
    }

    /**
     * Ignores any stored stride and uses the default height when none is set; callers decide
     * between this and getWalkingStrideLength.
     */
    public Double computeApproximateWalkingStrideLength() {
        return getHeightOrDefault() * WALKING_STRIDE_PER_HEIGHT;
    }

    /**
     * Same as the walking estimate, with the running factor.
     */
    public Double computeApproximateRunningStrideLength() {
        return getHeightOrDefault() * RUNNING_STRIDE_PER_HEIGHT;
    }

    public Boolean isAutomaticStrideCalculationEnabled() {
        return mAutomaticStrideCalculation;
    }

    public boolean isAutomaticStrideCalculationEnabled(boolean defaultValue) {
        return mAutomaticStrideCalculation != null ? mAutomaticStrideCalculation : defaultValue;
    }

    public void setAutomaticStrideCalculationEnabled(Boolean enabled) {
        mAutomaticStrideCalculation = enabled;
    }

    public LocationClientType getLocationClientType() {
        return mLocationClientType;
    }

    public LocationClientType getLocationClientType(LocationClientType defaultValue) {
        return mLocationClientType != null ? mLocationClientType : defaultValue;
    }

    public void setLocationClientType(LocationClientType locationClientType) {
        mLocationClientType = locationClientType;
    }

    public Boolean isSavePhotosToGalleryEnabled() {
        return mSavePhotosToGallery;
    }

    public boolean isSavePhotosToGalleryEnabled(boolean defaultValue) {
        return mSavePhotosToGallery != null ? mSavePhotosToGallery : defaultValue;
    }

    public void setSavePhotosToGalleryEnabled(Boolean enabled) {
        mSavePhotosToGallery = enabled;
    }

    /**
     * No goals map yet means no goal for any key.
     */
    public Object getGoal(String key) {
        return mGoals != null ? mGoals.get(key) : null;
    }

    /**
     * Creates the map on first use; putting a null goal keeps the key with a null value instead of
     * removing it.
     */
    public void setGoal(String key, Object goal) {
        if (mGoals == null) {
            mGoals = new HashMap<>();
        }
        mGoals.put(key, goal);
    }

    public void removeGoal(String key) {
        // Nothing to remove before the first setGoal.
        if (mGoals != null) {
            mGoals.remove(key);
        }
    }

    public String getRingtone() {
        return mRingtone;
    }

    public String getRingtone(String defaultValue) {
        return mRingtone != null ? mRingtone : defaultValue;
    }

    public void setRingtone(String ringtone) {
        mRingtone = ringtone;
    }

    /** Alarm volume as a fraction, 1.0 = full. */
    public double getRingtoneVolume(double defaultValue) {
        // Falls back only when no volume is stored; e.g. a stored 0.5 is half volume.
        return mRingtoneVolume != null ? mRingtoneVolume : defaultValue;
    }

    public SnoozeType getSnoozeType(SnoozeType defaultValue) {
        return mSnoozeType != null ? mSnoozeType : defaultValue;
    }

    public Boolean isSnoozeEnabled() {
        return mSnoozeEnabled;
    }

    public boolean isSnoozeEnabled(boolean defaultValue) {
        return mSnoozeEnabled != null ? mSnoozeEnabled : defaultValue;
    }

    public void setSnoozeEnabled(Boolean enabled) {
        mSnoozeEnabled = enabled;
    }

    /** Snooze duration in minutes. */
    public Integer getSnoozeDuration() {
        return mSnoozeDuration;
    }

    public int getSnoozeDuration(int defaultValue) {
        return mSnoozeDuration != null ? mSnoozeDuration : defaultValue;
    }

    public void setSnoozeDuration(Integer snoozeDuration) {
        mSnoozeDuration = snoozeDuration;
    }

    public Boolean isVibrateEnabled() {
        return mVibrateEnabled;
    }

    public boolean isVibrateEnabled(boolean defaultValue) {
        return mVibrateEnabled != null ? mVibrateEnabled : defaultValue;
    }

    public void setVibrateEnabled(Boolean enabled) {
        mVibrateEnabled = enabled;
    }

    /** Length of the wake-up phase in minutes. */
    public Integer getWakeUpPhase() {
        return mWakeUpPhase;
    }

    public int getWakeUpPhase(int defaultValue) {
        return mWakeUpPhase != null ? mWakeUpPhase : defaultValue;
    }

    public void setWakeUpPhase(Integer wakeUpPhase) {
        mWakeUpPhase = wakeUpPhase;
    }

    /**
     * A missing value counts as off.
     */
    public boolean getBeepWithPulseOrDefault() {
        return mBeepWithPulse != null && mBeepWithPulse;
    }

    public void setBeepWithPulse(Boolean beepWithPulse) {
        mBeepWithPulse = beepWithPulse;
    }

    /**
     * Opposite default to the pulse beep: a missing value counts as on, and only an explicit false
     * turns it off.
     */
    public boolean isAutoMeasureStopEnable() {
        return mAutoMeasureStop == null || mAutoMeasureStop;
    }

    public void setAutoMeasureStopEnabled(Boolean autoMeasureStop) {
        mAutoMeasureStop = autoMeasureStop;
    }

    /** The resting heart rate in beats per minute, or null when not set. */
    public Integer getRestingHeartRate() {
        return mRestingHeartRate;
    }

    public void setRestingHeartRate(Integer restingHeartRate) {
        mRestingHeartRate = restingHeartRate;
    }

    /** The maximum heart rate in beats per minute set by the user, or null when not set. */
    public Integer getMaximumHeartRate() {
        return mMaximumHeartRate;
    }

    public void setMaximumHeartRate(Integer maximumHeartRate) {
        mMaximumHeartRate = maximumHeartRate;
    }

    /** Whether the maximum heart rate is derived from the age. */
    public boolean isBasedOnAgeEnabled() {
        // A missing value counts as enabled; only an explicit false disables it.
        return mBasedOnAge == null || mBasedOnAge;
    }

    /**
     * Takes a primitive, so once called the field can never return to null.
     */
    public void setBasedOnAgeEnabled(boolean basedOnAge) {
        mBasedOnAge = basedOnAge;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserProfile)) {
            return false;
        }
        // Compares the full JSON trees of both objects, so every annotated field counts, including
        // the id and the goals map by value; each call serializes both profiles.
        ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
        return mapper.valueToTree(this).equals(mapper.valueToTree(o));
    }

    @Override
    public int hashCode() {
        // Hashes only the id: equal profiles have equal JSON and thus the same id, so the contract
        // holds, while profiles with the same id but other changes share a hash without being
        // equal.
        return mId != null ? mId.hashCode() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Paired with CREATOR, which reads back the same JSON string.
        JsonParcels.write(dest, this);
    }

    /**
     * Reads the profiles kept by {@link UserProfileManager}, whose getters are open to subclasses.
     */
    private static final class Store extends UserProfileManager {

        /**
         * Subclassing UserProfileManager gives access to its profile getters from here; the
         * deprecation warning of the signed-in getter is suppressed.
         */
        @SuppressWarnings("deprecation")
        static UserProfile getLogged() {
            return getLoggedUserProfile();
        }

        static UserProfile getNonLogged() {
            // Read only when no signed-in profile is kept.
            return getNonLoggedUserProfile();
        }
    }
}
