/*
 * Lets the user pick a goal value for one activity and stores it on the user profile. newInstance
 * stores type and subtype as arguments, onCreate resolves the ActivityDefinition, and onCreateView
 * only inflates and finds views. Each onStart asks UserProfileRetriever for the profile, and
 * onRetrieved sets mUserProfile, mCurrentValue and mGoalDescriptor before wiring the rest of the
 * UI, so those fields are unset until then. Weight and consumed-calorie goals show a value text
 * with a picker dialog or the calorie setup screen; other goals use the dotted seek bar, indexed
 * into the descriptor's raw values. mCurrentValue is the pending value shared by the seek bar,
 * picker and remove button; onPause saves it unless it is zero or unchanged, and each save updates
 * the logged-in profile and starts the sync service.
 */
package com.tellalio.android.argus.goals;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.GoalDefinition;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.fragments.NumberPickerDialogFragment;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;
import com.tellalio.android.argus.view.customseekbar.DottedSeekBar;

import java.util.List;

public class GoalSettingFragment extends Fragment implements NumberPickerDialogFragment.OnValueSetListener, UserProfileRetriever.UserRetrieveListener {

    /**
     * Same values as the activity's extra keys, but these name entries in the fragment's own
     * arguments bundle.
     */
    private static final String ACTIVITY_TYPE_EXTRA_KEY = "ACTIVITY_TYPE_EXTRA_KEY";
    private static final String ACTIVITY_SUBTYPE_EXTRA_KEY = "ACTIVITY_SUBTYPE_EXTRA_KEY";

    private DottedSeekBar mDottedSeekBar;
    private TextView mWeight;

    /**
     * Pending goal value: 0 until onRetrieved; for weight goals it is kept in SI units and
     * converted only for display and the picker.
     */
    private double mCurrentValue;
    private ActivityDefinition mActivityDefinition;
    private UserProfile mUserProfile;
    private GoalDescriptor mGoalDescriptor;

    public static GoalSettingFragment newInstance(String activityType, String activitySubtype){
        Bundle args = new Bundle();
        args.putString(ACTIVITY_TYPE_EXTRA_KEY, activityType);
        args.putString(ACTIVITY_SUBTYPE_EXTRA_KEY, activitySubtype);
        GoalSettingFragment goalSettingFragment = new GoalSettingFragment();
        goalSettingFragment.setArguments(args);
        return goalSettingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mActivityType = getArguments().getString(ACTIVITY_TYPE_EXTRA_KEY);
        String mActivitySubtype = getArguments().getString(ACTIVITY_SUBTYPE_EXTRA_KEY);

        mActivityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(mActivityType, mActivitySubtype);
    }

    /**
     * Turns a count of fraction digits into the picker's fraction range: 2 gives 100, 1 gives 10,
     * and 0 or a negative count gives 0.
     */
    private static int fractionDigitsToFractionRange(int fractionDigits) {
        return fractionDigits > 0 ? ((int) Math.pow(10, fractionDigits)) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_goal_setting, container, false);
        mDottedSeekBar = (DottedSeekBar) view.findViewById(R.id.fragment_goal_setting_dottedseekbar);
        mWeight = (TextView) view.findViewById(R.id.fragment_goal_setting_weigth_value);

        return view;
    }

    @Override
    public void onPause() {
        save(mCurrentValue, mActivityDefinition, false, mUserProfile);
        super.onPause();
    }

    private void initSeekbar() {
        if (mGoalDescriptor != null) {
            // The maximum is the last index, so seek bar progress maps directly onto the raw
            // values array; with 5 values, progress runs from 0 to 4.
            mDottedSeekBar.setMax(mGoalDescriptor.getRawValues().length - 1);
            mDottedSeekBar.setDotsPosition(mGoalDescriptor.getDotsPositions());
            mDottedSeekBar.setCaptions(mGoalDescriptor.getCaptions(getResources()));
            mDottedSeekBar.setNumbers(mGoalDescriptor.getNumbers());

            // The knob is shown only if the stored goal equals one of the raw values; otherwise it
            // stays hidden and the progress is left unchanged.
            if (GoalsFactory.isGoalSet(mActivityDefinition, mUserProfile)) {
                Double currentValue = GoalsFactory.getValue(mActivityDefinition, mUserProfile);
                mDottedSeekBar.hideKnob();
                for (int i = 0; i < mGoalDescriptor.getRawValues().length; i++) {
                    if (mGoalDescriptor.getRawValues()[i] == currentValue) {
                        mDottedSeekBar.showKnob();
                        mDottedSeekBar.setProgress(i);
                        break;
                    }
                }
            } else {
                mDottedSeekBar.hideKnob();
            }
        }

        mDottedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar reveals a knob that was hidden because no goal was set or the
                // stored value matched no position.
                mDottedSeekBar.showKnob();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The descriptor is fetched again from the provider here instead of using
                // mGoalDescriptor. The value is only stored in mCurrentValue, and is saved later
                // by onPause.
                GoalsDescriptorProvider descriptorProvider = GoalsDescriptorProvider.getInstance(mUserProfile);
                GoalDescriptor descriptor = descriptorProvider.getDescriptor(mActivityDefinition.getType());
                if (descriptor != null && descriptor.getRawValues() != null) {
                    // Progress is used as an index, e.g. progress 3 selects rawValues[3].
                    mCurrentValue= descriptor.getRawValues()[seekBar.getProgress()];
                }
            }
        });
    }

    /**
     * Removing a goal resets the bar, deletes the goal under its key, falls back to the default
     * value, and syncs the profile at once instead of waiting for onPause.
     */
    private void initRemoveButton(View view) {
        View removeGoalView = view.findViewById(R.id.fragment_goal_setting_remove_goal);
        removeGoalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDottedSeekBar.hideKnob();
                mDottedSeekBar.setProgress(0);
                String goalKey = GoalsFactory.buildGoalKey(mActivityDefinition);
                mUserProfile.removeGoal(goalKey);
                mCurrentValue = GoalsFactory.getDefaultGoalValue(mActivityDefinition, mUserProfile);
                updateUserProfile(mUserProfile);
                if (isWeightGoal()) {
                    UnitsConverter unitsConverter = getUnitConverter();
                    GoalDescriptor descriptor = GoalsDescriptorProvider.getInstance(mUserProfile).getDescriptor(mActivityDefinition.getType());
                    // Shows the default as formatted value plus the unit abbreviation, matching
                    // the weight case of setCurrentValueToCenterTextview.
                    mWeight.setText(String.valueOf(descriptor.getFormattedValue(mCurrentValue)) + unitsConverter.unitAbbreviation());
                }
                if (isCaloriesGoal()) {
                    setCurrentValueToCenterTextview();
                }
            }
        });
    }

    private void initCenterView(View view) {
        // Weight and calorie goals hide the seek bar and use the tappable value row instead; the
        // caption string is chosen by goal kind.
        if (usesCustomSettingView()) {
            mDottedSeekBar.setVisibility(View.GONE);
            TextView centerView = (TextView) view.findViewById(R.id.fragment_goal_setting_information_textview);
            centerView.setText(getString(isCaloriesGoal() ? R.string.consumed_calories_goal_caption : R.string.weight_goal_caption));

            view.findViewById(R.id.fragment_goal_setting_weight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isWeightGoal()) {
                        showDialog();
                    } else if (isCaloriesGoal()) {
                        // Calorie goals are edited on a separate setup screen, which writes to the
                        // profile outside this fragment.
                        GoalWeightSetupActivity.start(v.getContext(), false, true);
                    }
                }

            });
        } else {
            // Other goal types configure the seek bar and hide the value row.
            initSeekbar();
            view.findViewById(R.id.fragment_goal_setting_weight).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the title and long description only when the activity has a goal definition; otherwise
     * the layout text stays.
     */
    private void initDescriptions(View view) {
        GoalDefinition goalDefinition = mActivityDefinition.getGoal();
        if (goalDefinition != null) {
            TextView title = (TextView) view.findViewById(R.id.fragment_goal_setting_title);
            TextView longDescription = (TextView) view.findViewById(R.id.fragment_goal_setting_description_long);
            title.setText(goalDefinition.getCallToAction());
            longDescription.setText(goalDefinition.getLongDescription());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Everything beyond inflation waits for onRetrieved, because it needs the profile and
        // descriptor; read again on each start, so a goal set on another screen (the calorie
        // wizard) is shown on return.
        UserProfileRetriever retriever = new UserProfileRetriever();
        retriever.setRetrieveListener(this);
        retriever.retrieveCurrentProfile();
    }

    /**
     * Returns true when any value definition has WEIGHT type; a null list or no such definition
     * gives false.
     */
    private boolean isWeightGoal() {
        List<ValueDefinition> valueDefinitions = mActivityDefinition.getValueDefinitions();
        if (valueDefinitions != null) {
            for (ValueDefinition valueDefinition : valueDefinitions) {
                if (ValueDefinition.ValueType.WEIGHT == valueDefinition.getValueType()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Shows one number picker per WEIGHT value definition, with bounds and current value in the
     * user's units.
     */
    private void showDialog() {
        List<ValueDefinition> valueDefinitions = mActivityDefinition.getValueDefinitions();

        UnitsType unitsType;
        if (mUserProfile != null) {
            unitsType = mUserProfile.getUnitsOrDefault();
        } else {
            unitsType = UnitsType.DEFAULT;
        }
        if (valueDefinitions != null) {
            for (ValueDefinition valueDefinition : valueDefinitions) {
                if (ValueDefinition.ValueType.WEIGHT == valueDefinition.getValueType()) {
                    double min = valueDefinition.getMinimumValue();
                    // The upper bound is one below the definition's maximum and is kept above the
                    // minimum: min 30 and max 200 give 199, while min 30 and max 31 give 30, which
                    // is raised to 31.
                    double max = valueDefinition.getMaximumValue() - 1;
                    if (max <= min) {
                        max = min + 1;
                    }
                    UnitsConverter unitsConverter = ConvertersUtils.getWeightConverter(unitsType);
                    Double currentValue = mCurrentValue;

                    // For imperial users the SI value and both bounds are converted before
                    // display; onValueSet converts the pick back.
                    if (getCurrentUnitType().equals(UnitsType.IMPERIAL)) {
                        currentValue = unitsConverter.convertFromSIUnits(mCurrentValue);
                        min = unitsConverter.convertFromSIUnits(min);
                        max = unitsConverter.convertFromSIUnits(max);
                    }

                    int fractionRange = fractionDigitsToFractionRange(valueDefinition.getFractionDigitsCount());
                    // The comma is passed as the decimal separator, and fractionRange sets the
                    // picker's decimal precision.
                    NumberPickerDialogFragment numberPickerDialogFragment = NumberPickerDialogFragment.newInstance(this, false, currentValue, min, max, unitsConverter.unitAbbreviation(), fractionRange, ",");

                    Bundle bundle = numberPickerDialogFragment.getArguments();
                    // Makes sure the dialog has a non-null arguments bundle before it is shown; an
                    // existing bundle is set back unchanged.
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    numberPickerDialogFragment.setArguments(bundle);
                    numberPickerDialogFragment.show(getChildFragmentManager(), numberPickerDialogFragment.getClass().getSimpleName());
                }
            }
        }
    }

    private boolean isCaloriesGoal() {
        // Compares the type to "consumedcalories" ignoring case.
        return mActivityDefinition.getType().equalsIgnoreCase("consumedcalories");
    }

    private boolean usesCustomSettingView() {
        return isCaloriesGoal() || isWeightGoal();
    }

    /**
     * Static so it relies only on its arguments; onPause passes isAction false, while picker
     * results pass true so they are written even when zero or unchanged. For example, with
     * isAction false, goal 8000 and a stored value of 8000, nothing is written.
     */
    public static void save(Double goal, ActivityDefinition activityDefinition, boolean isAction, UserProfile userProfile) {
        // Unless the user set the value explicitly, skip empty or unchanged values
        if (!isAction && (goal == 0 || goal.doubleValue() == GoalsFactory.getValue(activityDefinition, userProfile))) {
            return;
        }
        String key = GoalsFactory.buildGoalKey(activityDefinition);
        // The goal is stored under a key built from the activity definition, replacing any
        // previous goal under that key.
        userProfile.setGoal(key, GoalsFactory.createGoal(key, goal));
        updateUserProfile(userProfile);

        // The goal's animation flag is cleared for this key after each write.
        GoalsDatabase.getInstance().setAnimation(key, false);

    }

    @Override
    public void onValueSet(NumberPickerDialogFragment fragment, Double value) {
        // A null pick falls back to the default goal, which is already in SI; a picked value is
        // converted to SI for imperial users so mCurrentValue stays in SI.
        mCurrentValue = value != null ? value : GoalsFactory.getDefaultGoalValue(mActivityDefinition, mUserProfile);
        UnitsConverter unitsConverter = getUnitConverter();
        if (value != null && UnitsType.IMPERIAL == getCurrentUnitType()) {
            mCurrentValue = unitsConverter.convertToSIUnits(mCurrentValue);
        }
        // The new value is shown and saved immediately instead of waiting for onPause.
        setCurrentValueToCenterTextview();
        save(mCurrentValue, mActivityDefinition, true, mUserProfile);
    }

    /**
     * Writes mCurrentValue into the value row: for weight as formatted value plus unit
     * abbreviation, for calories through a format string; other goal types leave the text
     * unchanged.
     */
    private void setCurrentValueToCenterTextview() {
        UnitsConverter unitsConverter = getUnitConverter();
        GoalsDescriptorProvider descriptorProvider = GoalsDescriptorProvider.getInstance(mUserProfile);
        GoalDescriptor descriptor = descriptorProvider.getDescriptor(mActivityDefinition.getType());
        if (isWeightGoal()) {
            mWeight.setText(String.valueOf(descriptor.getFormattedValue(this.mCurrentValue)) + unitsConverter.unitAbbreviation());
        } else if (isCaloriesGoal()) {
            mWeight.setText(getString(R.string.consumed_calories_goal_format, descriptor.getFormattedValue(mCurrentValue)));
        }
    }

    /**
     * The converter follows the profile's unit type, so it needs mUserProfile to be set.
     */
    private UnitsConverter getUnitConverter() {
        return ConvertersUtils.getWeightConverter(getCurrentUnitType());
    }


    private UnitsType getCurrentUnitType() {
        // Reads mUserProfile, so it may only be called after onRetrieved.
        return mUserProfile.getUnitsOrDefault();
    }

    /**
     * Stores the profile as the logged-in profile, then starts UserProfileSyncService with the
     * "Update" action through the application context, which doesn't need this fragment to be
     * attached.
     */
    private static void updateUserProfile(UserProfile userProfile) {
        UserProfileManager.setLoggedUserProfile(userProfile);
        Intent intent = new Intent(ApplicationContextProvider.getApplicationContext(), UserProfileSyncService.class);
        intent.putExtra("Action", "Update");
        ApplicationContextProvider.getApplicationContext().startService(intent);
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // The profile must be set first, because the value lookup, descriptor and text all read
        // it.
        mUserProfile = userProfile;
        mCurrentValue = GoalsFactory.getValue(mActivityDefinition, mUserProfile);
        // The provider is created once with the first profile given; later profiles passed here
        // don't rebuild the descriptors.
        mGoalDescriptor = GoalsDescriptorProvider.getInstance(mUserProfile).getDescriptor(mActivityDefinition.getType());

        // The views come from getView(), so this callback needs the fragment's view to exist.
        // Listeners are set again on every start.
        setCurrentValueToCenterTextview();
        initRemoveButton(getView());
        initDescriptions(getView());
        initCenterView(getView());
    }
}
