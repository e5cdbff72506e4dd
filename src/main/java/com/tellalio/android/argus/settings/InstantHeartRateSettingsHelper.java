/*
 * Builds the option rows of the instant heart-rate settings and writes each row's edits back into
 * the temporary user profile inherited from SettingsHelper. Each add method reads the profile when
 * the row is built. onOptionValueChanged routes an edit to the matching profile setter by option
 * id. The maximum heart rate either follows the age (220 minus age) or is a value the user
 * entered, depending on the based-on-age switch. getMaxHR and getRestingHR give the same values as
 * plain ints for callers that compute zones.
 */
package com.tellalio.android.argus.settings;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.OptionsFragment;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

/**
 * Option rows of the instant heart-rate settings: measuring (auto-stop, beep) and the heart rates
 * the zones are computed from (resting, maximum, or the maximum derived from the age).
 */
public class InstantHeartRateSettingsHelper extends SettingsHelper {

    /**
     * Option ids that onOptionValueChanged switches on; each must differ from the ids the
     * superclass handles, or the edit goes to the wrong branch.
     */
    public static final int OPTION_ID_AUTO_STOP = 20;
    public static final int OPTION_ID_BEEP_WITH_PULSE = 21;
    public static final int OPTION_ID_RESTING_HEART_RATE = 22;
    public static final int OPTION_ID_MAXIMUM_HEART_RATE = 23;
    public static final int OPTION_ID_MAXIMUM_HEART_RATE_FROM_AGE = 67;

    /**
     * Base of the age formula; an age of 30 gives 220 - 30 = 190 bpm.
     */
    private static final int AGE_BASED_MAXIMUM_HEART_RATE_BASE = 220;

    /**
     * Identity conversion, because beats per minute is both the stored unit and the shown unit;
     * only the label differs.
     */
    private final UnitsConverter mBeatsPerMinuteConverter = new UnitsConverter() {
        @Override
        public double convertFromSIUnits(double valueInSIUnits) {
            return valueInSIUnits;
        }

        @Override
        public double convertToSIUnits(double valueInConvertedUnits) {
            return valueInConvertedUnits;
        }

        @Override
        public CharSequence unitAbbreviation() {
            // Resolved from the context on each call, so the label follows the current language.
            return mContext.getText(R.string.ihr_settings_unit_bpm);
        }
    };

    public InstantHeartRateSettingsHelper(@NonNull Context context) {
        super(context);
    }

    public void addAutoStopValue(final SettingsFragment aSettingsFragment) {
        aSettingsFragment.addOptionWithSwitchValue(OPTION_ID_AUTO_STOP, true,
                mContext.getText(R.string.ihr_settings_option_auto_stop_title),
                mTemporaryUserProfile.isAutoMeasureStopEnable());
    }

    public void addBeepWithPulse(final SettingsFragment aSettingsFragment) {
        aSettingsFragment.addOptionWithSwitchValue(OPTION_ID_BEEP_WITH_PULSE, true,
                mContext.getText(R.string.ihr_settings_option_beep_with_pulse_title),
                mTemporaryUserProfile.getBeepWithPulseOrDefault());
    }

    public void addRestingHeartRate(final SettingsFragment aSettingsFragment) {
        // The profile may hold no resting rate; the row then gets null as its value instead of a
        // number.
        final Integer theRestingHeartRate = mTemporaryUserProfile.getRestingHeartRate();
        aSettingsFragment.addOptionWithNumberValue(OPTION_ID_RESTING_HEART_RATE, true,
                mContext.getText(R.string.ihr_settings_option_resting_heart_rate_title),
                theRestingHeartRate != null ? theRestingHeartRate.doubleValue() : null, 60, 30, 120, 0, null,
                mBeatsPerMinuteConverter, null, null);
    }

    public void addMaximumHeartRate(final SettingsFragment aSettingsFragment) {
        // The value is never null here, since getMaxHR falls back to the age-based rate.
        aSettingsFragment.addOptionWithNumberValue(OPTION_ID_MAXIMUM_HEART_RATE, true,
                mContext.getText(R.string.ihr_settings_option_maximum_heart_rate_title),
                (double) getMaxHR(), getAgeBasedMaximumHeartRate(), 100, 230, 0, null,
                mBeatsPerMinuteConverter, null, null);
    }

    public void addAgeValue(final SettingsFragment aSettingsFragment) {
        // Uses the stored switch state; the overload lets a caller show a state not yet saved.
        addAgeValue(aSettingsFragment, mTemporaryUserProfile.isBasedOnAgeEnabled());
    }

    public void addAgeValue(final SettingsFragment aSettingsFragment, final boolean aBasedOnAge) {
        // The title is formatted with the age, so it reads with the actual age the maximum rate
        // would come from.
        aSettingsFragment.addOptionWithSwitchValue(OPTION_ID_MAXIMUM_HEART_RATE_FROM_AGE, true,
                mContext.getString(R.string.ihr_settings_option_based_on_age_title_format, mTemporaryUserProfile.getAgeOrDefault()),
                aBasedOnAge);
    }

    /** The maximum heart rate: from the age (220 - age) unless the user set one and turned that off. */
    public int getMaxHR() {
        final Integer theMaximumHeartRate = mTemporaryUserProfile.getMaximumHeartRate();
        // Age-based unless the switch is off and a value is stored: with age 30, switch on gives
        // 190; switch off and 185 stored gives 185; switch off and nothing stored gives 190.
        return mTemporaryUserProfile.isBasedOnAgeEnabled() || theMaximumHeartRate == null ?
                getAgeBasedMaximumHeartRate() : theMaximumHeartRate;
    }

    /** The resting heart rate set by the user, 0 when not set. */
    public int getRestingHR() {
        final Integer theRestingHeartRate = mTemporaryUserProfile.getRestingHeartRate();
        // 0 stands for "not set", so callers cannot tell it apart from a stored 0.
        return theRestingHeartRate != null ? theRestingHeartRate : 0;
    }

    private int getAgeBasedMaximumHeartRate() {
        return AGE_BASED_MAXIMUM_HEART_RATE_BASE - mTemporaryUserProfile.getAgeOrDefault();
    }

    @Override
    public void onOptionValueChanged(final OptionsFragment aOptionsFragment, final int aOptionId, final Object aOldValue,
                                     final Object aNewValue) {
        // Ids not listed here fall through to the superclass, which handles the shared options.
        switch (aOptionId) {
            case OPTION_ID_AUTO_STOP:
                mTemporaryUserProfile.setAutoMeasureStopEnabled((Boolean) aNewValue);
                break;
            case OPTION_ID_BEEP_WITH_PULSE:
                mTemporaryUserProfile.setBeepWithPulse((Boolean) aNewValue);
                break;
            case OPTION_ID_RESTING_HEART_RATE:
                mTemporaryUserProfile.setRestingHeartRate(toBeatsPerMinute(aNewValue));
                break;
            case OPTION_ID_MAXIMUM_HEART_RATE:
                mTemporaryUserProfile.setMaximumHeartRate(toBeatsPerMinute(aNewValue));
                break;
            case OPTION_ID_MAXIMUM_HEART_RATE_FROM_AGE:
                // A null or non-Boolean value counts as false here.
                mTemporaryUserProfile.setBasedOnAgeEnabled(Boolean.TRUE.equals(aNewValue));
                break;
            default:
                super.onOptionValueChanged(aOptionsFragment, aOptionId, aOldValue, aNewValue);
        }
    }

    private static Integer toBeatsPerMinute(final Object aValue) {
        // Number rows report doubles; 72.6 becomes 73 and 72.4 becomes 72, and a cleared row
        // (null) stays null.
        return aValue != null ? (int) Math.round(((Number) aValue).doubleValue()) : null;
    }
}
