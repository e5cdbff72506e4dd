/*
 * Builds the rows of a settings screen from a user profile and writes the user's edits back into
 * that profile. The add methods read a working copy (mTemporaryUserProfile) to fill option rows on
 * a SettingsFragment. onOptionValueChanged, reached from the fragment and from two text watchers,
 * maps each option id and raw picker value back into profile fields. A second, baseline profile
 * arrives asynchronously from UserProfileRetriever; it serves e-mail changes, which a background
 * task uploads at once, and supplies the gallery flag when a camera photo is processed. Avatar and
 * background photos come from the camera or gallery behind a permission check, and
 * onActivityResult resizes them into the cache directory by decoding the request code built at
 * launch.
 */
package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.BodyType;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.LocationClientType;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.UserActivityResolverActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.fragments.option_value_fillers.NumberOptionValueViewFiller;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.newsfeed.CustomTypefaceSpan;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.ImageResizer;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;
import com.tellalio.android.sleeptime.media.SleepTimeAlarmReferences;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper methods for settings fragment.
 */
public class SettingsHelper implements OptionsFragment.OnOptionValueChangeListener, UserProfileRetriever.UserRetrieveListener {

    /**
     * Option ids are the keys shared by the add methods, which register rows under them, and by
     * onOptionValueChanged and onOptionValueLaunchUri, which switch on them; each id must stay
     * distinct apart from the deliberate alias below.
     */
    public static final int OPTION_ID_PERSONAL_EMAIL = 1;
    public static final int OPTION_ID_PERSONAL_WEIGHT = 2;
    public static final int OPTION_ID_PERSONAL_HEIGHT = 3;
    public static final int OPTION_ID_PERSONAL_DATE_OF_BIRTH = 4;
    /**
     * Alias of the date-of-birth id, so a change in the row added by addDate is handled by the
     * birthday case of onOptionValueChanged and written to the profile birthday.
     */
    public static final int OPTION_ID_DATE = OPTION_ID_PERSONAL_DATE_OF_BIRTH;
    public static final int OPTION_ID_PERSONAL_GENDER = 5;
    public static final int OPTION_ID_PERSONAL_BODY_TYPE = 6;
    public static final int OPTION_ID_PERSONAL_ABOUT = 7;
    public static final int OPTION_ID_EMAIL_FOR_REPORTS = 8;
    /**
     * Id 0 is used both for the name row and for the changes the full-name text watcher reports.
     */
    public static final int OPTION_ID_FULL_NAME_FOR_REPORTS = 0;
    public static final int OPTION_ID_UNITS = 16;
    public static final int OPTION_ID_STRIDE_LENGTH_AUTOMATIC = 32;
    public static final int OPTION_ID_STRIDE_LENGTH_RUN = 33;
    public static final int OPTION_ID_STRIDE_LENGTH_WALK = 34;
    public static final int OPTION_ID_LOCATION_CLIENT_TYPE = 49;
    public static final int OPTION_ID_SAVE_PHOTO_TO_GALLERY = 48;
    public static final int OPTION_ID_SLEEP_TIME_WAKEUP_PHASE = 52;
    public static final int OPTION_ID_SLEEP_TIME_RINGTONE = 53;
    public static final int OPTION_ID_SLEEP_TIME_RINGTONE_VOLUME = 54;
    public static final int OPTION_ID_SLEEP_TIME_SNOOZE_ENABLED = 55;
    public static final int OPTION_ID_SLEEP_TIME_SNOOZE_TYPE = 56;
    private static final String LOG_TAG = "SettingsHelper";
    public static final int OPTION_ID_SLEEP_TIME_SNOOZE_DURATION = 57;
    public static final int OPTION_ID_SLEEP_TIME_VIBRATE_ENABLED = 64;

    /**
     * Request codes pack two fields: the photo type sits in the low four bits (TYPE_MASK 0x000f)
     * and the source kind in the bits above (KIND_MASK 0xffff0). takePhoto and chooseFromGallery
     * OR them together and onActivityResult splits them again, so every kind value must keep its
     * low nibble zero.
     */
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_TYPE_AVATAR = 0x0001;
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_TYPE_BACKGROUND = 0x0002;
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_TYPE_MASK = 0x000f;
    /**
     * Example: the gallery for a background photo gives 0x6470 | 0x0002 = 0x6472, and the camera
     * for an avatar gives 0x7470 | 0x0001 = 0x7471.
     */
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_FROM_GALLERY = 0x6470;
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_FROM_CAMERA = 0x7470;
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_KIND_MASK = 0xffff0;


    /**
     * Used by addLocationClientType to pick the selected row when the profile stores no location
     * client.
     */
    public static final LocationClientType DEFAULT_LOCATION_CLIENT_TYPE = LocationClientType.GOOGLE;
    /**
     * Baseline profile delivered by onRetrieved after the constructor starts a retrieval. The
     * e-mail branch of onOptionValueChanged and the camera branch of onActivityResult dereference
     * it, so both depend on that callback having arrived.
     */
    private UserProfile mDefaultUserProfile;
    /**
     * Bundle keys written by saveToBundle and read by loadFromBundle; both sides must use the same
     * key for a value to survive recreation.
     */
    private static final String SAVED_INSTANCE_TEMPORARY_IMAGE_URI = "TEMPORARY URI";
    private static final String SAVED_INSTANCE_USER_PROFILE = "USER PROFILE";

    /**
     * Temporary user profile is used to track user profile changes in settings.
     */
    @Nullable
    protected UserProfile mTemporaryUserProfile;
    /**
     * Uri of the file the camera app is asked to write. takePhoto sets it and onActivityResult
     * reads it, and each processed camera result clears it. It is kept in the saved bundle because
     * the hosting activity can be recreated while the camera is open.
     */
    private Uri mTemporaryImageUri;

    /**
     * Edit texts for name and quote, which are bound apart from the option list; each carries its
     * matching watcher only while attached.
     */
    private EditText mUserFullNameEditText;
    private EditText mUserQuoteEditText;

    /**
     * Forwards every edit of the name field to onOptionValueChanged under the full-name id. The
     * fragment argument is null, and that case never reads the fragment. The old value is taken
     * from the working profile before the case overwrites it.
     */
    private TextWatcher mUserFullNameEditTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            SettingsHelper.this.onOptionValueChanged(null,
                    OPTION_ID_FULL_NAME_FOR_REPORTS,
                    mTemporaryUserProfile.getName(),
                    mUserFullNameEditText.getText().toString());
        }
    };

    /**
     * Same forwarding for the quote field under the about id; that case also never reads the
     * fragment argument.
     */
    private TextWatcher mUserQuoteEditTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            SettingsHelper.this.onOptionValueChanged(null,
                    OPTION_ID_PERSONAL_ABOUT,
                    mTemporaryUserProfile.getAbout(),
                    mUserQuoteEditText.getText().toString());
        }
    };
    /**
     * Resizes captured or picked images into the cache directory in onActivityResult.
     */
    private ImageResizer mImageResizer = new ImageResizer();
    /**
     * Set only while the e-mail branch of onOptionValueChanged runs on the current call stack, so
     * a nested call for that option during the span does nothing. The flag is cleared before the
     * method returns, which is before the upload task finishes.
     */
    private boolean mInEMailChange = false;
    /**
     * Shared formatter for the minor picker of the imperial height row.
     */
    private SingleDigitNumberFormatter mSingleDigitNumberFormatter;

    /**
     * Stores the context for resource lookups and starts loading the current profile. The result
     * arrives through onRetrieved into mDefaultUserProfile, not into the working profile, which
     * callers set separately.
     */
    public SettingsHelper(@NonNull Context context)
    {
        mContext = context;
        mSingleDigitNumberFormatter = new SingleDigitNumberFormatter();
        final UserProfileRetriever retriever = new UserProfileRetriever();
        retriever.setRetrieveListener(this);
        retriever.retrieveCurrentProfile();
    }

    protected final Context mContext;

    /**
     * Replaces the working profile that every add method reads and every change writes; the
     * reference itself is stored, so edits land in the caller's object.
     */
    public void setUserProfile(final UserProfile aUserProfile) { mTemporaryUserProfile = aUserProfile; }

    public UserProfile getUserProfile() { return mTemporaryUserProfile; }

    public void setUserFullNameEditText(final EditText aFullNameEditText)
    {
        // Passing the field already bound does nothing. A different field moves the watcher over,
        // and null only detaches the old one.
        if (mUserFullNameEditText != aFullNameEditText)
        {
            if (null != mUserFullNameEditText)
                mUserFullNameEditText.removeTextChangedListener(mUserFullNameEditTextWatcher);

            mUserFullNameEditText = aFullNameEditText;

            if (null != mUserFullNameEditText)
            {
                // The hint is the localized text, a space and the pencil glyph from the icon map.
                // The span covers only the last character, so that final position is drawn with
                // the icon typeface and the text keeps the normal font.
                final CharSequence theHint = mContext.getText(R.string.activity_settings_option_full_name_hint);
                final SpannableStringBuilder theStringBuilder = new SpannableStringBuilder();
                theStringBuilder.append(theHint).append(" ").append(MaterialDesignIconMap.getInstance().get("pencil"));
                final Typeface theTypeface = TextUtils.loadTypefaceFromAssets(mContext,
                        mContext.getString(R.string.font_path_material_design_set));
                final CustomTypefaceSpan theTypefaceSpan = new CustomTypefaceSpan(theTypeface);
                theStringBuilder.setSpan(theTypefaceSpan, theStringBuilder.length() - 1, theStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                mUserFullNameEditText.setHint(theStringBuilder);
                // The text is filled before the watcher is attached, so this initial fill reports
                // no change; a null name leaves the field empty and a stored name is shown
                // trimmed.
                mUserFullNameEditText.setText((mTemporaryUserProfile.getName() != null) ? mTemporaryUserProfile.getName().trim() : null);
                mUserFullNameEditText.addTextChangedListener(mUserFullNameEditTextWatcher);
            }
        }
    }

    public EditText getUserFullNameEditText() { return mUserFullNameEditText; }

    /**
     * Quote counterpart of setUserFullNameEditText, with the same detach, fill and attach order
     * and a plain hint.
     */
    public void setUserQuoteEditText(final EditText aQuoteEditText)
    {
        if (mUserQuoteEditText != aQuoteEditText)
        {
            if (null != mUserQuoteEditText)
                mUserQuoteEditText.removeTextChangedListener(mUserQuoteEditTextWatcher);

            mUserQuoteEditText = aQuoteEditText;

            if (null != mUserQuoteEditText)
            {
                mUserQuoteEditText.setHint(mContext.getText(R.string.activity_settings_option_quote_hint));
                mUserQuoteEditText.setText((mTemporaryUserProfile.getAbout() != null) ? mTemporaryUserProfile.getAbout().trim() : null);
                mUserQuoteEditText.addTextChangedListener(mUserQuoteEditTextWatcher);
            }
        }
    }

    public EditText getUserQuoteEditText() { return mUserQuoteEditText; }

    /**
     * Copies the weight of the check-in at position 0 of the weight query into the profile, but
     * only when that check-in is newer than the profile's weight timestamp (0 when none is
     * stored). Example: profile timestamp 1000 and check-in 1500 update weight and timestamp to
     * 1500, while a check-in at 900 leaves both alone. A null profile or service does nothing.
     */
    public void updateProfileWeight(final CheckInsSyncService aCheckInsService)
    {
        if ((null != mTemporaryUserProfile) && (null != aCheckInsService))
        {
            long theTimestamp = mTemporaryUserProfile.getWeightTimestamp(0);
            CheckInsCursor theWeightCursor = null;
            try
            {
                theWeightCursor = aCheckInsService.queryCheckInsByProperty("type", "weight");
                if (null != theWeightCursor)
                {
                    if (theWeightCursor.getCount() > 0)
                    {
                        final ICheckIn theCheckIn = theWeightCursor.getObjectAtPosition(0);
                        // Prefers the dedicated weight field and falls back to the generic
                        // check-in value when it is null.
                        final Float theWeightFloat = theCheckIn.getWeight();
                        final double theWeightDouble = (null != theWeightFloat) ?
                                theWeightFloat.doubleValue() : theCheckIn.getValue();
                        if (theCheckIn.getTimeStamp() > theTimestamp)
                        {
                            theTimestamp = theCheckIn.getTimeStamp();
                            mTemporaryUserProfile.setWeight(theWeightDouble);
                            mTemporaryUserProfile.setWeightTimestamp(theTimestamp);
                        }
                    }
                }
            }
            finally
            {
                // The cursor is closed whether or not reading it threw, and an empty cursor
                // changes nothing.
                if (null != theWeightCursor)
                    theWeightCursor.close();
            }
        }
    }

    /**
     * Editable name row; its edits come back under the full-name id and are trimmed there.
     */
    public void addEditableFullName(final SettingsFragment aSettingsFragment)
    {
        aSettingsFragment.addOptionWithEditableTextValue(OPTION_ID_FULL_NAME_FOR_REPORTS,
                true, true, mContext.getString(R.string.name), mTemporaryUserProfile.getName(),
                null, InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 6);
    }

    /**
     * Account e-mail row, added as not editable. Changes reported under OPTION_ID_PERSONAL_EMAIL
     * trigger a server upload in onOptionValueChanged.
     */
    public void addEmail(final SettingsFragment aSettingsFragment)
    {
        addEmail(aSettingsFragment, OPTION_ID_PERSONAL_EMAIL, false);
    }

    /**
     * Editable report e-mail row; onOptionValueChanged only writes its trimmed value to the
     * working profile, with no upload.
     */
    public void addEditableEmail(final SettingsFragment aSettingsFragment)
    {
        addEmail(aSettingsFragment, OPTION_ID_EMAIL_FOR_REPORTS, true);
    }

    private void addEmail(final SettingsFragment aSettingsFragment, final int aOptionId, boolean isEditable)
    {
        aSettingsFragment.addOptionWithEditableTextValue(aOptionId, true, isEditable,
                mContext.getText(R.string.activity_settings_option_e_mail_title),
                mTemporaryUserProfile.getEmail(), null, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 6);
    }

    /**
     * Shows the weight as text, not as a picker. The value is formatted with one decimal through
     * the converter for the profile's units. The row carries a deep link for adding a weight
     * check-in, which onOptionValueLaunchUri intercepts.
     */
    public void addWeight(final SettingsFragment aSettingsFragment)
    {
        final ActivityDefinition theWeightActivity = ActivityDefinitionsProvider.getInstance().getActivityForType(
                "weight", null);
        final Uri theWeightDeepLinkUri = DeepLinkUtils.newCheckInAddUri(theWeightActivity);

        final Double theWeightDouble = mTemporaryUserProfile.getWeight();
        final CharSequence theWeightCharSequence = NumberOptionValueViewFiller.formatNumberValue(theWeightDouble, 1,
                ConvertersUtils.getWeightConverter(mTemporaryUserProfile.getUnitsOrDefault()));

        aSettingsFragment.addOptionWithTextValue(OPTION_ID_PERSONAL_WEIGHT, true,
                mContext.getText(R.string.activity_settings_option_weight_title), theWeightCharSequence,
                theWeightDeepLinkUri);
    }

    public void addHeight(final SettingsFragment aSettingsFragment)
    {
        final Double theHeightDouble = mTemporaryUserProfile.getHeight();
        final UnitsType theUnitsType = mTemporaryUserProfile.getUnitsOrDefault();

        CharSequence theMinorCharSequence = null;
        int theMinorMaxValue = 0;
        NumberPicker.Formatter theMinorFormatter = null;

        // Imperial units add a minor part to the height row labelled "ft " with a maximum of 12
        // and the single-digit formatter. Metric passes 0 and nulls for these three arguments.
        if (UnitsType.IMPERIAL == theUnitsType)
        {
            theMinorCharSequence = "ft ";
            theMinorMaxValue = 12;
            theMinorFormatter = mSingleDigitNumberFormatter;
        }

        // The height is passed as stored in the profile, together with the converter for the
        // chosen units, so the fragment handles display conversion.
        aSettingsFragment.addOptionWithNumberValue(OPTION_ID_PERSONAL_HEIGHT, true,
                mContext.getText(R.string.activity_settings_option_height_title),
                theHeightDouble, 1.7, 0.3, 3.63, theMinorMaxValue, theMinorCharSequence,
                ConvertersUtils.getHeightConverter(theUnitsType), null, theMinorFormatter);
    }

    /**
     * Date-of-birth row in UTC. Stepping one calendar back from now gives the limits: 1 year back
     * is the latest allowed date, a further 24 the default and a further 125 the earliest.
     * Example: now in year Y gives max Y-1, default Y-25, min Y-150.
     */
    public void addBirthDay(final SettingsFragment aSettingsFragment)
    {
        // Compute bounds for min, max and default dates for UI relative to the system date.

        final TimeZone gmtPlus0 = TimeZone.getTimeZone("Etc/GMT+0");
        final Calendar utcCalendar = GregorianCalendar.getInstance();
        utcCalendar.setTimeZone(gmtPlus0);

        // The three add calls act on the same calendar and accumulate, so their order decides
        // which date each bound receives.
        utcCalendar.add(Calendar.YEAR, -1);
        final Date maxDate = utcCalendar.getTime();
        utcCalendar.add(Calendar.YEAR, -24);
        final Date defaultDate = utcCalendar.getTime();
        utcCalendar.add(Calendar.YEAR, -125);
        final Date minDate = utcCalendar.getTime();

        // The stored birthday is the current value and may be null; defaultDate is handed over
        // separately.
        aSettingsFragment.addOptionWithDateTimeValue(OPTION_ID_PERSONAL_DATE_OF_BIRTH, true,
                mContext.getText(R.string.activity_settings_option_date_of_birth_title),
                mTemporaryUserProfile.getBirthday(), defaultDate,
                minDate, maxDate, gmtPlus0, 2);
    }

    /**
     * Generic date row that shares the birthday id through OPTION_ID_DATE. It works in the device
     * time zone with max at now, default 24 years back and min 149 years back. The row starts at
     * the current moment rather than at a stored value.
     */
    public void addDate(final SettingsFragment aSettingsFragment)
    {
        // Compute bounds for min, max and default dates for UI relative to the system date.

        final TimeZone gmtPlus0 = TimeZone.getDefault();
        final Calendar utcCalendar = GregorianCalendar.getInstance();
        utcCalendar.setTimeZone(gmtPlus0);

        utcCalendar.add(Calendar.YEAR, 0);
        final Date maxDate = utcCalendar.getTime();
        utcCalendar.add(Calendar.YEAR, -24);
        final Date defaultDate = utcCalendar.getTime();
        utcCalendar.add(Calendar.YEAR, -125);
        final Date minDate = utcCalendar.getTime();

        aSettingsFragment.addOptionWithDateTimeValue(OPTION_ID_DATE, true,
                mContext.getText(R.string.activity_settings_option_date_of_birth_title),
                new Date(), defaultDate,
                minDate, maxDate, gmtPlus0, 2);
    }

    public void addGender(final SettingsFragment aSettingsFragment)
    {
        final CharSequence[] theGenderArray = {
                mContext.getText(R.string.activity_settings_option_gender_value_female),
                mContext.getText(R.string.activity_settings_option_gender_value_male)
        };
        // Selection stays null, so no radio is chosen, when gender is null, UNKNOWN or OTHER.
        // Otherwise MALE maps to index 1 and anything else to 0, matching the female-first array
        // and the decoding in onOptionValueChanged.
        Integer theGenderSelection = null;
        final Gender theGender = mTemporaryUserProfile.getGender();
        if ((null != theGender) && (Gender.UNKNOWN != theGender) && (Gender.OTHER != theGender))
        {
            theGenderSelection = (Gender.MALE == mTemporaryUserProfile.getGender()) ? 1 : 0;
        }

        aSettingsFragment.addOptionWithRadioChoiceValue(OPTION_ID_PERSONAL_GENDER, true, 
                mContext.getText(R.string.activity_settings_option_gender_title), 
                theGenderSelection, theGenderArray);
    }

    public void addUnits(final SettingsFragment aSettingsFragment)
    {
        final CharSequence[] theUnitsArray =
                {mContext.getText(R.string.activity_settings_option_units_value_imperial), 
                        mContext.getText(R.string.activity_settings_option_units_value_metric)};
        // Index 0 is imperial and 1 metric, the order onOptionValueChanged decodes;
        // getUnitsOrDefault decides the selection when the profile has no units.
        final int theUnitsSelection = (UnitsType.IMPERIAL == mTemporaryUserProfile.getUnitsOrDefault()) ? 0 : 1;

        aSettingsFragment.addOptionWithChoiceValue(OPTION_ID_UNITS, true,
                mContext.getText(R.string.activity_settings_option_units_title), theUnitsSelection,
                theUnitsArray);
    }

    public void addLocationClientType(final SettingsFragment aSettingsFragment)
    {
        final CharSequence[] theLocationClientTypesArray = {
                mContext.getText(R.string.activity_settings_option_location_client_native),
                mContext.getText(R.string.activity_settings_option_location_client_google_play_services)
        };
        // Index 0 is the native client and 1 Google Play services; with nothing stored,
        // DEFAULT_LOCATION_CLIENT_TYPE applies, which selects index 1.
        final int theLocationClientTypeSelection =
                (LocationClientType.GOOGLE == mTemporaryUserProfile.getLocationClientType(DEFAULT_LOCATION_CLIENT_TYPE)) ? 1 : 0;
        aSettingsFragment.addOptionWithChoiceValue(OPTION_ID_LOCATION_CLIENT_TYPE, true,
                mContext.getText(R.string.activity_settings_option_location_client_title),
                theLocationClientTypeSelection, theLocationClientTypesArray);
    }

    public void addBodyType(final SettingsFragment aSettingsFragment)
    {
        final CharSequence[] theBodyTypeArray = {
                mContext.getText(R.string.activity_settings_option_body_type_regular),
                mContext.getText(R.string.activity_settings_option_body_type_athletic)
        };
        // A null or UNKNOWN body type leaves nothing selected; ATHLETIC maps to 1 and any other
        // type to 0.
        Integer theBodyTypeSelection = null;
        final BodyType theBodyType = mTemporaryUserProfile.getBodyType();
        if ((null != theBodyType) && (BodyType.UNKNOWN != theBodyType))
        {
            theBodyTypeSelection = (BodyType.ATHLETIC == mTemporaryUserProfile.getBodyType()) ? 1 : 0;
        }

        aSettingsFragment.addOptionWithChoiceValue(OPTION_ID_PERSONAL_BODY_TYPE, true,
                mContext.getText(R.string.activity_settings_option_body_type_title), theBodyTypeSelection,
                theBodyTypeArray);
    }

    /**
     * The stride pickers are enabled only when automatic calculation is off, and the flag defaults
     * to on when the profile has no setting.
     */
    public void addStrideLengths(final SettingsFragment aSettingsFragment)
    {
        final UnitsType theUnitsType = mTemporaryUserProfile.getUnitsOrDefault();
        aSettingsFragment.addOptionWithSwitchValue(OPTION_ID_STRIDE_LENGTH_AUTOMATIC, true,
                mContext.getText(R.string.activity_settings_option_automatic_stride_calculation_title),
                mTemporaryUserProfile.isAutomaticStrideCalculationEnabled(true));
        final boolean theEnabled = !mTemporaryUserProfile.isAutomaticStrideCalculationEnabled(true);
        final UnitsConverter theStrideLengthConverter = ConvertersUtils.getLengthConverter(theUnitsType);

        // With automatic calculation on, the stride lengths are replaced by computed approximations.
        if (!theEnabled) {
            // Computed before the rows are added, so the disabled pickers show the approximations
            // rather than stored manual lengths.
            mTemporaryUserProfile.setRunningStrideLength(mTemporaryUserProfile.computeApproximateRunningStrideLength());
            mTemporaryUserProfile.setWalkingStrideLength(mTemporaryUserProfile.computeApproximateWalkingStrideLength());
        }

        // Both stride rows share the length converter for the profile's units and the same literal
        // arguments; walk is added before run.
        aSettingsFragment.addOptionWithNumberValue(OPTION_ID_STRIDE_LENGTH_WALK, theEnabled,
                mContext.getText(R.string.activity_settings_option_walking_stride_length_title),
                mTemporaryUserProfile.getWalkingStrideLength(), 0.67, 0.1, 2.0, 0, null,
                theStrideLengthConverter, null, null);
        aSettingsFragment.addOptionWithNumberValue(OPTION_ID_STRIDE_LENGTH_RUN, theEnabled,
                mContext.getText(R.string.activity_settings_option_running_stride_length_title),
                mTemporaryUserProfile.getRunningStrideLength(), 0.67, 0.1, 2.0, 0, null,
                theStrideLengthConverter, null, null);
    }

    /**
     * Gallery saving defaults to off when unset. onActivityResult reads this flag from the
     * baseline profile, not from this working copy.
     */
    public void addSaveToPhotoGallery(final SettingsFragment aSettingsFragment)
    {
        aSettingsFragment.addOptionWithSwitchValue(OPTION_ID_SAVE_PHOTO_TO_GALLERY, true,
                mContext.getText(R.string.activity_settings_option_save_photos_to_gallery_title),
                mTemporaryUserProfile.isSavePhotosToGalleryEnabled(false));
    }

    /**
     * Decodes a raw option value into the working profile. Most cases write only when the value
     * differs, treating null as a value: a null clears a field only if it was set. Choice rows
     * arrive as Number indices and switches as Boolean, so another type throws ClassCastException
     * at the cast.
     */
    @Override
    public void onOptionValueChanged(final OptionsFragment aOptionsFragment, final int aOptionId, final Object aOldValue,
                                     final Object aNewValue)
    {
        switch (aOptionId)
        {
            case OPTION_ID_FULL_NAME_FOR_REPORTS:
            {
                // Null becomes an empty name; otherwise the text is trimmed, so spaces typed at
                // either end are not stored.
                mTemporaryUserProfile.setName((null != aNewValue) ? aNewValue.toString().trim() : "");
            }
            break;

            case OPTION_ID_PERSONAL_EMAIL:
            {
                if (!mInEMailChange)
                {
                    mInEMailChange = true;

                    final Session theSession = SessionController.getDefaultSession();
                    final Activity theActivity = aOptionsFragment.getActivity();
                    // The comparison baseline is the profile delivered to onRetrieved, with the
                    // e-mail of the last successful upload, not the temporary profile, so this
                    // branch relies on onRetrieved having run first.
                    final String theEmail = mDefaultUserProfile.getEmail();

                    // An upload starts only when the activity is still alive and the new value
                    // differs from a non-null baseline e-mail. Otherwise the row is set back to
                    // the baseline, which writes null into it when the baseline has no e-mail.
                    if (ContextUtils.isNotFinishing(theActivity) &&
                            ((theEmail != aNewValue) && (null != theEmail) && (!theEmail.equals(aNewValue))))
                    {
                        final CharSequence theTitle = theActivity.getText(R.string.dialog_change_email_sync_user_profile_title);
                        final CharSequence theMessage = theActivity.getText(R.string.dialog_change_email_sync_user_profile_message);
                        // The indeterminate, non-cancelable dialog stays up until the task's
                        // onPostExecute dismisses it.
                        final ProgressDialog theProgressDialog = ProgressDialog.show(theActivity, theTitle, theMessage, true, false);
                        theProgressDialog.show();
                        // The upload sends a new profile built from the baseline with only the
                        // e-mail replaced, so other edits in the working profile are not part of
                        // it.
                        final UserProfile theNewUserProfile = new UserProfile(mDefaultUserProfile);
                        theNewUserProfile.setEmail((String)aNewValue);
                        final ForcedUpdateUserProfileTask theForcedUpdateTask = new ForcedUpdateUserProfileTask(theActivity,
                                theSession, theNewUserProfile, theProgressDialog, aOptionsFragment, aOptionId);
                        // The task runs the upload off the main thread; onPostExecute then sets
                        // the row again, either from the server reply or from the baseline.
                        theForcedUpdateTask.execute();
                    } else {
                        aOptionsFragment.setOptionValue(aOptionId, theEmail);
                    }

                    // Cleared right after the task starts, so the guard covers only this
                    // synchronous part.
                    mInEMailChange = false;
                }
            }
            break;

            case OPTION_ID_EMAIL_FOR_REPORTS:
            {
                // The report e-mail is stored trimmed, null as empty, with no upload.
                mTemporaryUserProfile.setEmail((aNewValue != null) ? aNewValue.toString().trim() : "");
            }
            break;

            case OPTION_ID_PERSONAL_HEIGHT:
            {
                // The picker may report any Number, so the value is normalised to Double first;
                // Double.equals would not match an Integer of the same value.
                final Double theHeightFromNumber = (null != aNewValue) ? ((Number)aNewValue).doubleValue() : null;
                if ((null != theHeightFromNumber) ?
                        (!theHeightFromNumber.equals(mTemporaryUserProfile.getHeight())) :
                        (null != mTemporaryUserProfile.getHeight()))
                {
                    mTemporaryUserProfile.setHeight(theHeightFromNumber);
                }
            }
            break;

            case OPTION_ID_PERSONAL_DATE_OF_BIRTH:
            {
                // Also receives the generic date row, because OPTION_ID_DATE shares this id.
                final Date theBirthdayFromDate = (Date)aNewValue;
                if ((null != theBirthdayFromDate) ?
                        (!theBirthdayFromDate.equals(mTemporaryUserProfile.getBirthday())) :
                        (null != mTemporaryUserProfile.getBirthday()))
                {
                    mTemporaryUserProfile.setBirthday(theBirthdayFromDate);
                }
            }
            break;

            case OPTION_ID_PERSONAL_GENDER:
            {
                // Index 0 becomes FEMALE, any other index MALE, and null UNKNOWN; this order must
                // stay in step with the array built in addGender.
                final Gender theNewGender = (null != aNewValue) ? ( (((Number)aNewValue).intValue() == 0) ?
                        Gender.FEMALE : Gender.MALE ) : Gender.UNKNOWN;    // Assume index 0 is female.
                if (mTemporaryUserProfile.getGender() != theNewGender)
                    mTemporaryUserProfile.setGender(theNewGender);
            }
            break;

            case OPTION_ID_PERSONAL_BODY_TYPE:
            {
                // Index 0 becomes REGULAR, any other index ATHLETIC and null UNKNOWN, matching the
                // array in addBodyType.
                final BodyType theNewBodyType = (null != aNewValue) ? ( (((Number)aNewValue).intValue() == 0) ?
                        BodyType.REGULAR : BodyType.ATHLETIC ) : BodyType.UNKNOWN;    // Assume index 0 is regular.
                if (theNewBodyType != mTemporaryUserProfile.getBodyType())
                    mTemporaryUserProfile.setBodyType(theNewBodyType);
            }
            break;

            case OPTION_ID_PERSONAL_ABOUT:
            {
                mTemporaryUserProfile.setAbout((null != aNewValue) ? aNewValue.toString().trim() : "");
            }
            break;

            case OPTION_ID_UNITS:
            {
                // A null choice clears the units, after which getUnitsOrDefault decides. The
                // comparison uses the raw getUnits, not the default.
                final UnitsType theNewUnitsType = (null != aNewValue) ? ( (((Number)aNewValue).intValue() == 0) ?
                        UnitsType.IMPERIAL : UnitsType.METRIC ) : null;    // Assume index 0 is imperial.
                if (theNewUnitsType != mTemporaryUserProfile.getUnits())
                    mTemporaryUserProfile.setUnits(theNewUnitsType);
            }
            break;

            case OPTION_ID_STRIDE_LENGTH_AUTOMATIC:
            {
                // Stores the Boolean as is, null included; only the flag changes here, while
                // updateStridesLength toggles the stride rows.
                final Boolean theNewAutomaticCalculation = (Boolean)aNewValue;
                if ((null != theNewAutomaticCalculation) ?
                        (!theNewAutomaticCalculation.equals(mTemporaryUserProfile.isAutomaticStrideCalculationEnabled())) :
                        (null != mTemporaryUserProfile.isAutomaticStrideCalculationEnabled()))
                {
                    mTemporaryUserProfile.setAutomaticStrideCalculationEnabled(theNewAutomaticCalculation);
                }
            }
            break;

            case OPTION_ID_STRIDE_LENGTH_RUN:
            {
                // Stride values are cast straight to Double, unlike height, so the picker must
                // report Doubles for these two ids.
                final Double theNewRunningStrideLength = (Double)aNewValue;
                if ((null != theNewRunningStrideLength) ?
                        (!theNewRunningStrideLength.equals(mTemporaryUserProfile.getRunningStrideLength())) :
                        (null != mTemporaryUserProfile.getRunningStrideLength()))
                {
                    mTemporaryUserProfile.setRunningStrideLength(theNewRunningStrideLength);
                }
            }
            break;

            case OPTION_ID_STRIDE_LENGTH_WALK:
            {
                final Double theNewWalkingStrideLength = (Double)aNewValue;
                if ((null != theNewWalkingStrideLength) ?
                        (!theNewWalkingStrideLength.equals(mTemporaryUserProfile.getWalkingStrideLength())) :
                        (null != mTemporaryUserProfile.getWalkingStrideLength()))
                {
                    mTemporaryUserProfile.setWalkingStrideLength(theNewWalkingStrideLength);
                }
            }
            break;

            case OPTION_ID_LOCATION_CLIENT_TYPE:
            {
                // Index 0 is NATIVE and any other index GOOGLE; a null value also yields NATIVE.
                final LocationClientType theNewLocationClientType = (null != aNewValue) ?
                        ( (((Number)aNewValue).intValue() == 0) ? LocationClientType.NATIVE : LocationClientType.GOOGLE ) :
                        LocationClientType.NATIVE;    // Default
                if (theNewLocationClientType != mTemporaryUserProfile.getLocationClientType())
                    mTemporaryUserProfile.setLocationClientType(theNewLocationClientType);
            }
            break;

            case OPTION_ID_SAVE_PHOTO_TO_GALLERY:
            {
                final Boolean theNewSavePhotoToGallery = (Boolean)aNewValue;
                if ((null != theNewSavePhotoToGallery) ?
                        (!theNewSavePhotoToGallery.equals(mTemporaryUserProfile.isSavePhotosToGalleryEnabled())) :
                        (null != mTemporaryUserProfile.isSavePhotosToGalleryEnabled()))
                {
                    mTemporaryUserProfile.setSavePhotosToGalleryEnabled(theNewSavePhotoToGallery);
                }
            }
            break;
            case OPTION_ID_SLEEP_TIME_WAKEUP_PHASE:
            {
                // The wake-up picker works in tenths of the stored value, so its index is
                // multiplied by 10 before storing. Example: picker value 2 is stored as 20, which
                // addWakeUpPhase divides back to 2.0.
                final Integer theNewValue = (aNewValue != null) ? (((Number)aNewValue).intValue() * 10) : null;
                if ((null != theNewValue) ? (!theNewValue.equals(mTemporaryUserProfile.getWakeUpPhase())) :
                        (null != mTemporaryUserProfile.getWakeUpPhase()))
                {
                    mTemporaryUserProfile.setWakeUpPhase(theNewValue);
                }
                break;
            }
            case OPTION_ID_SLEEP_TIME_RINGTONE:
            {

                // A null choice selects the first title. The index is looked up in TITLES_LIST and
                // must lie within its bounds. The title is stored when it differs from the current
                // ringtone or is null.
                final int indexOfRingTone = (aNewValue != null) ? ((Number)aNewValue).intValue() : 0;
                final String theNewValue = SleepTimeAlarmReferences.TITLES_LIST.get(indexOfRingTone);
                if ( (theNewValue != null) && theNewValue.equals(mTemporaryUserProfile.getRingtone()) )
                {
                    // no change to previous one
                }
                else
                {
                    mTemporaryUserProfile.setRingtone(theNewValue);
                }
                break;
            }

            case OPTION_ID_SLEEP_TIME_SNOOZE_ENABLED:
            {
                final Boolean theSnoozeEnabledValue = (Boolean)aNewValue;
                if ((null != theSnoozeEnabledValue) ?
                        (!theSnoozeEnabledValue.equals(mTemporaryUserProfile.isSnoozeEnabled())) :
                        (null != mTemporaryUserProfile.isSnoozeEnabled()))
                {
                    mTemporaryUserProfile.setSnoozeEnabled(theSnoozeEnabledValue);
                }
                break;
            }

            case OPTION_ID_SLEEP_TIME_SNOOZE_DURATION:
            {
                // Any Number is normalised to Integer before comparing, so a Double picker value
                // such as 15.0 is stored as 15.
                Integer durationTime = (aNewValue != null) ? ((Number)aNewValue).intValue() : null;
                if ((null != durationTime) ? (!durationTime.equals(mTemporaryUserProfile.getSnoozeDuration()))
                                          : (null != mTemporaryUserProfile.getSnoozeDuration()))
                {
                    mTemporaryUserProfile.setSnoozeDuration(durationTime);
                }
                break;
            }
            case OPTION_ID_SLEEP_TIME_VIBRATE_ENABLED:
            {
                final Boolean theVibrateEnabledValue = (Boolean)aNewValue;
                if ((null != theVibrateEnabledValue) ? (!theVibrateEnabledValue.equals(mTemporaryUserProfile.isVibrateEnabled()))
                                                     : (null != mTemporaryUserProfile.isVibrateEnabled()))
                {
                    mTemporaryUserProfile.setVibrateEnabled(theVibrateEnabledValue);
                }
                break;
            }
        }
    }

    /**
     * Intercepts only the weight row's link, opening the resolver activity for the weight
     * definition with the working profile. Returns false, leaving the link to the caller, for
     * other ids, a detached fragment or a missing weight definition.
     */
    @Override
    public boolean onOptionValueLaunchUri(final OptionsFragment aOptionsFragment, final int aOptionId,
                                          final Uri aLaunchUri)
    {
        boolean theDeepLinkHandled = false;

        switch (aOptionId)
        {
            case OPTION_ID_PERSONAL_WEIGHT:
            {
                final Activity theActivity = aOptionsFragment.getActivity();
                final ActivityDefinition theWeightActivity = ActivityDefinitionsProvider.getInstance().getActivityForType(
                        "weight", null);

                if ((null != theActivity) && (null != theWeightActivity))
                {
                    UserActivityResolverActivity.start(theActivity, theWeightActivity, aOptionsFragment,
                            mTemporaryUserProfile);
                    // This is the only path that reports the link as handled.
                    theDeepLinkHandled = true;
                }
            }
            break;
        }

        return theDeepLinkHandled;
    }

    // The walk and run stride length options are disabled while automatic calculation is enabled; in that case
    // they are filled with computed approximations.
    public void updateStridesLength(final SettingsFragment aSettingsFragment)
    {
        if (null != aSettingsFragment)
        {
            // The flag is read with default true, so an unset flag disables both pickers and
            // triggers recomputation.
            final boolean enabled = !mTemporaryUserProfile.isAutomaticStrideCalculationEnabled(true);

            aSettingsFragment.setOptionEnabled(OPTION_ID_STRIDE_LENGTH_RUN, enabled);
            aSettingsFragment.setOptionEnabled(OPTION_ID_STRIDE_LENGTH_WALK, enabled);

            if (!enabled) {
                mTemporaryUserProfile.setRunningStrideLength(
                        mTemporaryUserProfile.computeApproximateRunningStrideLength());
                mTemporaryUserProfile.setWalkingStrideLength(
                        mTemporaryUserProfile.computeApproximateWalkingStrideLength());

                // The recomputed lengths are also pushed into the rows, because rows added earlier
                // still show their old values.
                aSettingsFragment.setOptionValue(OPTION_ID_STRIDE_LENGTH_RUN,
                        mTemporaryUserProfile.getRunningStrideLength());
                aSettingsFragment.setOptionValue(OPTION_ID_STRIDE_LENGTH_WALK,
                        mTemporaryUserProfile.getWalkingStrideLength());
            }
        }
    }

    /**
     * Handles camera and gallery results for avatar and background photos. The image is resized
     * into a 640 by 640 cropped file in the cache directory, set on the working profile as picture
     * or background Uri, and returned. Null is returned for a non-OK result, an unknown kind or
     * type, or a failed copy.
     */
    public Uri onActivityResult(final Activity aActivity, final int aRequestCode, final int aResultCode, final Intent aData)
    {
        Uri theCopiedImageUri = null;

        // Masking with KIND_MASK drops the type nibble, and the shift pair clears the low four
        // bits again. Example: 0x7471 yields kind 0x7470 and type 1, the camera avatar case.
        final int theRequestKind = ((aRequestCode & ACTIVITY_REQUEST_CODE_PHOTO_KIND_MASK) >> 4) << 4;
        final int theRequestType = (aRequestCode & ACTIVITY_REQUEST_CODE_PHOTO_TYPE_MASK);
        if ((theRequestKind == ACTIVITY_REQUEST_CODE_PHOTO_FROM_CAMERA) && (Activity.RESULT_OK == aResultCode))
        {
            if (null != mTemporaryImageUri)
            {
                // The camera wrote to the file whose Uri takePhoto saved; the resized copy reuses
                // that file name inside the cache directory.
                final File theTemporaryFile = new File(URI.create(mTemporaryImageUri.toString()));
                final File theCacheDirectory = aActivity.getCacheDir();
                final File theInternalStoredFile = new File(theCacheDirectory, theTemporaryFile.getName());
                // TODO: Fix magic values.
                if (mImageResizer.resizeBitmapFile(theTemporaryFile, theInternalStoredFile,
                        640, 640, ImageResizer.ScaleType.RESIZE_AND_CROP, ACTIVITY_REQUEST_CODE_PHOTO_TYPE_AVATAR == theRequestType))
                {
                    final Uri theTemporaryFileUri = Uri.fromFile(theInternalStoredFile);
                    mTemporaryImageUri = null;

                    // The camera original in the public Pictures directory is deleted unless the
                    // baseline profile asks to keep photos in the gallery.
                    final boolean theTemporaryFileIsInternal = !mDefaultUserProfile.isSavePhotosToGalleryEnabled(false);

                    if (theTemporaryFileIsInternal)
                    {
                        theTemporaryFile.delete();
                    }

                    // A type other than avatar or background still produces the resized file but
                    // leaves the profile untouched and returns null.
                    if (ACTIVITY_REQUEST_CODE_PHOTO_TYPE_AVATAR == theRequestType)
                    {
                        mTemporaryUserProfile.setPictureUri(theTemporaryFileUri);
                        theCopiedImageUri = theTemporaryFileUri;
                    } else if (ACTIVITY_REQUEST_CODE_PHOTO_TYPE_BACKGROUND == theRequestType)
                    {
                        mTemporaryUserProfile.setBackgroundUri(theTemporaryFileUri);
                        theCopiedImageUri = theTemporaryFileUri;
                    }
                } else
                {
                    // The pending Uri is dropped on resize failure too, so a later result cannot
                    // reuse it.
                    mTemporaryImageUri = null;

                }
            }
        } else if ((theRequestKind == ACTIVITY_REQUEST_CODE_PHOTO_FROM_GALLERY) && (Activity.RESULT_OK == aResultCode))
        {
            // Gallery results carry the picked content Uri in the intent. It is resolved to a file
            // path through the MediaStore data column, and a null path ends the branch with a null
            // return.
            final Uri theSelectedImageUri = aData.getData();
            final String theSelectedImagePath = getImagePath(aActivity, theSelectedImageUri);
            if (null != theSelectedImagePath)
            {
                final File theTemporaryFile = new File(theSelectedImagePath);
                final File theCacheDirectory = aActivity.getCacheDir();
                final File theInternalStoredFile = new File(theCacheDirectory, theTemporaryFile.getName());
                // TODO: Fix magic values.
                if (mImageResizer.resizeBitmapFile(theTemporaryFile, theInternalStoredFile,
                        640, 640, ImageResizer.ScaleType.RESIZE_AND_CROP, ACTIVITY_REQUEST_CODE_PHOTO_TYPE_AVATAR == theRequestType))
                {
                    final Uri theTemporaryFileUri = Uri.fromFile(theInternalStoredFile);
                    if (ACTIVITY_REQUEST_CODE_PHOTO_TYPE_AVATAR == theRequestType)
                    {
                        mTemporaryUserProfile.setPictureUri(theTemporaryFileUri);
                        theCopiedImageUri = theTemporaryFileUri;
                    } else if (ACTIVITY_REQUEST_CODE_PHOTO_TYPE_BACKGROUND == theRequestType)
                    {
                        mTemporaryUserProfile.setBackgroundUri(theTemporaryFileUri);
                        theCopiedImageUri = theTemporaryFileUri;
                    }
                } else
                {
                    // Unlike the camera path, a failed gallery copy shows an error toast.
                    ToastUtils.makeErrorToast(aActivity, "Could not copy desired file!", Toast.LENGTH_LONG).show();
                }
            }
        }

        return theCopiedImageUri;
    }

    /**
     * Queries the content resolver for the single data column and reads the first row. Any
     * failure, including an unknown column or an empty cursor, is logged and yields null. An
     * opened cursor is closed in every case.
     */
    private String getImagePath(final Activity aActivity, final Uri aImageUri)
    {
        String theSelectedImagePath = null;

        Cursor theImageCursor = null;
        try
        {
            final String[] theImageColumns = {MediaStore.Images.Media.DATA};
            theImageCursor = aActivity.getContentResolver().query(aImageUri, theImageColumns, null, null, null);
            final int theImageColumnIndex = theImageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            theImageCursor.moveToFirst();

            theSelectedImagePath = theImageCursor.getString(theImageColumnIndex);
        } catch (final Throwable theThrowable)
        {
            Log.e(LOG_TAG, "Could not get picture uri path!", theThrowable);
        } finally
        {
            if ((null != theImageCursor) && !theImageCursor.isClosed())
                theImageCursor.close();
        }

        return theSelectedImagePath;
    }

    /**
     * Offers camera or gallery. Each choice first requests its permission preset and runs the
     * matching launch only once the permission is granted; refusal does nothing. aRequestType is
     * passed through so the result can tell an avatar from a background.
     */
    public void showTakePhotoDialog(final Activity aActivity, final CharSequence aTitle, final int aRequestType)
    {
        final CharSequence theTakeFromCamera = aActivity.getText(R.string.activity_settings_dialog_take_photo_from_camera);
        final CharSequence theTakeFromGallery = aActivity.getText(R.string.activity_settings_dialog_take_photo_from_gallery);
        final CharSequence theCancel = aActivity.getText(R.string.action_cancel);
        final CharSequence[] theChoicesArray = new CharSequence[] { theTakeFromCamera, theTakeFromGallery };

        new AlertDialog.Builder(aActivity)
                .setTitle(aTitle)
                .setItems(theChoicesArray, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final Permissions thePermissionsNeeded;
                        final IfGrantedThen theOnceGranted;

                        switch (which)
                        {
                            case 0:
                                // The camera choice needs the preset for pictures; the gallery
                                // choice below needs only external storage access.
                                thePermissionsNeeded = Permissions.Preset.SETTING_PICTURES;
                                theOnceGranted = new IfGrantedThen() {
                                    @Override
                                    public void run() {
                                        SettingsHelper.this.takePhoto(aActivity, aTitle, aRequestType);
                                    }
                                };
                                break;

                            case 1:
                                thePermissionsNeeded = Permissions.Preset.EXTERNAL_STORAGE;
                                theOnceGranted = new IfGrantedThen() {
                                    @Override
                                    public void run() {
                                        SettingsHelper.this.chooseFromGallery(aActivity, aTitle, aRequestType);
                                    }
                                };
                                break;

                            // Any other index just closes the dialog without requesting
                            // permissions.
                            default:
                                dialog.dismiss();
                                return;
                        }

                        // Reached only after a valid item was chosen, with the preset and action
                        // that item selected.
                        final PermissionsHandler thePermissionsHandler = PermissionsHandler.withContextOf(aActivity);
                        thePermissionsHandler.tryToObtain(thePermissionsNeeded, theOnceGranted, IfNotGrantedThen.DO_NOTHING);
                    }
                })
                .setNegativeButton(theCancel, null)
                .show();
    }

    /**
     * Names the output file after the current time in the form yyyyMMdd_HHmmss.jpg inside the
     * public Pictures directory, keeping its Uri for onActivityResult before launching the capture
     * chooser. Locale.US keeps the name in ASCII digits whatever the device language.
     */
    private void takePhoto(final Activity aActivity, final CharSequence aTitle, final int aRequestType)
    {
        final File thePicturesDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final SimpleDateFormat theDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        final File theTemporaryFile = new File(thePicturesDirectory, theDateFormat.format(new Date()) + ".jpg");
        // Must be set before the camera starts, since the result intent is not read for the file
        // location.
        mTemporaryImageUri = Uri.fromFile(theTemporaryFile);

        final Intent theIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        theIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTemporaryImageUri); // set the image file path to output

        // start camera, and wait for it to finish
        aActivity.startActivityForResult(Intent.createChooser(theIntent, aTitle),
                ACTIVITY_REQUEST_CODE_PHOTO_FROM_CAMERA | (aRequestType & ACTIVITY_REQUEST_CODE_PHOTO_TYPE_MASK));
    }

    /**
     * Gallery picker restricted to images; only the type nibble of aRequestType goes into the
     * request code, so stray higher bits cannot alter the kind.
     */
    private void chooseFromGallery(final Activity aActivity, final CharSequence aTitle, final int aRequestType)
    {
        final Intent theIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        theIntent.setType("image/*");

        // Start chooser and wait for it to finish
        aActivity.startActivityForResult(Intent.createChooser(theIntent, aTitle),
                ACTIVITY_REQUEST_CODE_PHOTO_FROM_GALLERY | (aRequestType & ACTIVITY_REQUEST_CODE_PHOTO_TYPE_MASK));
    }

    /**
     * Restores both fields from the bundle. A null bundle or absent key makes them null, so a
     * profile must then be supplied through setUserProfile before rows are added.
     */
    public void loadFromBundle(final Bundle aSavedInstanceState)
    {
        mTemporaryImageUri = (null != aSavedInstanceState) ?
                (Uri) aSavedInstanceState.getParcelable(SAVED_INSTANCE_TEMPORARY_IMAGE_URI) : null;
        mTemporaryUserProfile = (null != aSavedInstanceState) ?
                (UserProfile)aSavedInstanceState.getParcelable(SAVED_INSTANCE_USER_PROFILE) : null;
    }

    /**
     * Only non-null fields are written; loadFromBundle reads an absent key back as null.
     */
    public void saveToBundle(final Bundle aOutState)
    {
        if (null != mTemporaryUserProfile)
            aOutState.putParcelable(SAVED_INSTANCE_USER_PROFILE, mTemporaryUserProfile);
        if (null != mTemporaryImageUri)
            aOutState.putParcelable(SAVED_INSTANCE_TEMPORARY_IMAGE_URI, mTemporaryImageUri);
    }

    /**
     * Keeps the profile fetched at construction as the baseline for e-mail comparison, e-mail
     * reverts and the gallery flag.
     */
    @Override
    public void onRetrieved(UserProfile aUserProfile)
    {
        mDefaultUserProfile = aUserProfile;
    }

    /**
     * Uploads a profile with a changed e-mail off the main thread, then brings the working
     * profile, the baseline and the row in line with the outcome. The result is the returned
     * profile on success, the Throwable on failure, or null when there is no session or the upload
     * returns null.
     */
    private final class ForcedUpdateUserProfileTask extends AsyncTask<Void, Void, Object>
    {
        /**
         * The activity is held weakly so the pending task does not keep it reachable; it is needed
         * only for the error toast.
         */
        private final WeakReference<Activity> mWeakActivity;
        private final Session mSession;
        private final UserProfile mUserProfile;
        private final ProgressDialog mProgressDialog;
        private final OptionsFragment mFragment;
        private final int mOptionId;

        private ForcedUpdateUserProfileTask(final Activity aWeakActivity, final Session aSession, final UserProfile aUserProfile,
                                            final ProgressDialog aProgressDialog, final OptionsFragment aFragment, final int aOptionId) {
            mWeakActivity = new WeakReference<>(aWeakActivity);
            mSession = aSession;
            mUserProfile = aUserProfile;
            mProgressDialog = aProgressDialog;
            mFragment = aFragment;
            mOptionId = aOptionId;
        }

        @Override
        protected Object doInBackground(Void... aBackgroundTaskArguments) {
            Object theBackgroundTaskReturnValue = null;
            if (null != mSession) {
                try {
                    // On success the returned profile also becomes the logged-in profile in
                    // UserProfileManager before the UI is updated.
                    final UserProfile theNewUserProfile = UserProfileSyncService.forcedUploadOfUserProfile(mUserProfile);
                    if (null != theNewUserProfile) {
                        UserProfileManager.setLoggedUserProfile(theNewUserProfile);
                        theBackgroundTaskReturnValue = theNewUserProfile;
                    }
                } catch (Throwable theThrowable) {
                    theBackgroundTaskReturnValue = theThrowable;
                }
            }
            return theBackgroundTaskReturnValue;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Any exception from dismiss is ignored so the result is still applied to the profiles
            // and row.
            if (null != mProgressDialog) {
                try {
                    mProgressDialog.dismiss();
                } catch (Throwable theThrowable) {
                }
            }

            if (result instanceof UserProfile) {
                final UserProfile theNewUserProfile = (UserProfile) result;
                // On success, the e-mail the server returned is written to the temporary profile,
                // the baseline and the option row, so all reflect what was stored rather than what
                // was typed.
                mTemporaryUserProfile.setEmail(theNewUserProfile.getEmail());
                mDefaultUserProfile.setEmail(theNewUserProfile.getEmail());
                mFragment.setOptionValue(mOptionId, theNewUserProfile.getEmail());
            } else {
                // Revert e-mail to default value from server-side user profile.
                if (null != mDefaultUserProfile) {
                    mTemporaryUserProfile.setEmail(mDefaultUserProfile.getEmail());
                    mFragment.setOptionValue(mOptionId, mDefaultUserProfile.getEmail());
                }

                // A null result, such as a missing session, also ends up here and shows the text
                // "Unknown error".
                final Activity theActivity = mWeakActivity.get();
                if (null != theActivity) {
                    final String theError =
                            (result instanceof Throwable) ? ((Throwable) result).getMessage() : "Unknown error";
                    ToastUtils.makeErrorToast(theActivity.getApplicationContext(), theError, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Displays the wake-up picker value times 10, the same factor onOptionValueChanged applies
     * before storing. Example: picker value 3 is shown as "30".
     */
    private static class wakeUpPhaseFormatter implements NumberPicker.Formatter
    {
        public String format(final int aValue) {
            return String.format("%d", aValue * 10);
        }
    }

    /**
     * Selects the ringtone row by a case-insensitive title match against TITLES_LIST. If several
     * titles match, the last wins; with no match, index 0 is selected.
     */
    public void addRingtone(final SettingsFragment aSettingsFragment)
    {
        int theRingtoneIndex = 0;
        final String theRingtoneTitle = (mTemporaryUserProfile.getRingtone() == null) ? ""
                : mTemporaryUserProfile.getRingtone();

        final List<String> theTitleList = SleepTimeAlarmReferences.TITLES_LIST;
        final List<CharSequence> theChoicesList = new ArrayList<>(theTitleList.size());
        {
            int index = 0;
            for (String title : theTitleList) {
                theChoicesList.add(title);
                if (title.equalsIgnoreCase(theRingtoneTitle))
                {
                    theRingtoneIndex = index;
                }
                index++;

            }
        }
        aSettingsFragment.addOptionWithChoiceValue(OPTION_ID_SLEEP_TIME_RINGTONE, true,
                mContext.getText(R.string.activity_settings_option_ringtone_title), theRingtoneIndex, theChoicesList);
    }

    public void addWakeUpPhase(final SettingsFragment aSettingsFragment)
    {
        // An unset phase defaults to 30.
        final Double theWakeUpPhase = ( null == mTemporaryUserProfile.getWakeUpPhase() ) ? 30.0 // Default
                : mTemporaryUserProfile.getWakeUpPhase().doubleValue();    // Already set value
        // Dividing by 10 puts the stored value into the picker's scale: 30 becomes 3.0, matching
        // the multiply-by-10 on the way back.
        final Double theWakeUpPhaseFloat = theWakeUpPhase / 10.0;

        final UnitsType theUnitsType = mTemporaryUserProfile.getUnitsOrDefault();

        final CharSequence theWakeUpMinorUnit = "";
        final int theWakeUpMinorMaxValue = 0;
        final NumberPicker.Formatter theWakeUpFormatter = new wakeUpPhaseFormatter();

        // Here the wake-up formatter fills the first formatter argument and the last is null, the
        // reverse of addHeight.
        aSettingsFragment.addOptionWithNumberValue(OPTION_ID_SLEEP_TIME_WAKEUP_PHASE, true,
            mContext.getText(R.string.settings_wakePhase_title), theWakeUpPhaseFloat, 0.0, 0.0, 3.0,
                theWakeUpMinorMaxValue, theWakeUpMinorUnit, ConvertersUtils.getSleepTimeConverter(theUnitsType), theWakeUpFormatter, null);
    }

    public void addDurationPhase(final SettingsFragment aSettingsFragment)
    {
        // Snooze duration defaults to 10 when unset and goes to the number row as a double;
        // onOptionValueChanged turns the reported value back into an Integer.
        final int theSnoozeDurationPhase = mTemporaryUserProfile.getSnoozeDuration(10);
        final UnitsType theUnitsType = mTemporaryUserProfile.getUnitsOrDefault();

        final CharSequence theSnoozeDurationMinorUnit = "";
        final int theSnoozeDurationMinorMaxValue = 0;

        aSettingsFragment.addOptionWithNumberValue(OPTION_ID_SLEEP_TIME_SNOOZE_DURATION, true,
            mContext.getText(R.string.settings_alarmSnooze_duration), (double) theSnoozeDurationPhase, 1.0, 1.0, 60.0,
            theSnoozeDurationMinorMaxValue, theSnoozeDurationMinorUnit, ConvertersUtils.getSleepTimeConverter(theUnitsType), null, null);
    }

    /**
     * Vibration shows as off when the profile has no value.
     */
    public void addVibrateValue(final SettingsFragment aSettingsFragment)
    {
        aSettingsFragment.addOptionWithSwitchValue(OPTION_ID_SLEEP_TIME_VIBRATE_ENABLED, true,
                mContext.getText(R.string.activity_settings_option_vibration_title),
                (mTemporaryUserProfile.isVibrateEnabled() == null) ? false : mTemporaryUserProfile.isVibrateEnabled().booleanValue());
    }

    /**
     * Snooze shows as on when the profile has no value, the opposite default to vibration.
     */
    public void addSnoozeValue(final SettingsFragment aSettingsFragment)
    {
        aSettingsFragment.addOptionWithSwitchValue(OPTION_ID_SLEEP_TIME_SNOOZE_ENABLED, true,
                mContext.getText(R.string.activity_settings_option_snooze_enabled_title),
                (mTemporaryUserProfile.isSnoozeEnabled() == null) ? true : mTemporaryUserProfile.isSnoozeEnabled().booleanValue());
    }

    /**
     * Formats a picker value as plain decimal digits for the minor part of the imperial height
     * row.
     */
    private static class SingleDigitNumberFormatter implements NumberPicker.Formatter
    {
        public String format(final int aValue) {
            return String.format("%d", aValue);
        }
    }
}
