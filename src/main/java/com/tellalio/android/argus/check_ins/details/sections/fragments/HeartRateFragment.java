/*
 * Shows a heart-rate check-in as a rounded value with an upper-cased unit, its date and time, and
 * a rainbow gauge driven by the user's age. fillData stores the descriptor's divider color id in
 * the argument bundle, and onCreate reads it back, defaulting to the dark divider. onViewCreated
 * colors the divider, sets the heart icon and requests the user profile. The value, unit,
 * timestamp and gauge are filled only in onRetrieved, from the oldest check-in and the first value
 * definition of its activity.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.RainbowView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HeartRateFragment extends CheckinDetailFragment implements UserProfileRetriever.UserRetrieveListener {

    public static final String TAG = "HeartRateFragment";
    /**
     * Argument key written by fillData and read in onCreate; both sides must use it so the
     * descriptor's divider color reaches the view.
     */
    private static final String DIVIDER_COLOR_ID = "DIVIDER_COLOR_ID";

    private int dividerColorId;

    private CenteredCustomFontView mCenteredCustomFontView;
    private RainbowView mRainbowView;
    private TextView timestampTextView;
    private TextView mTextView;

    public HeartRateFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Read from arguments information about given color id.
        dividerColorId = getArguments().getInt(DIVIDER_COLOR_ID, R.color.divider_dark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_heart_rate, container, false);
        mTextView = root.findViewById(R.id.heart_rate_fragment_textview);
        mCenteredCustomFontView = root.findViewById(R.id.fragment_heart_rate_icon);
        mRainbowView = root.findViewById(R.id.rainbow_view);
        timestampTextView = root.findViewById(R.id.textView);

        return root;
    }

    @Override
    public int getBackgroundColor() {
        // Uses the toolbar color, but white when the definition asks for inverted colors; it also
        // paints the root view once that view exists.
        int color = DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition());

        if(DetailsBackgroundColorResolver.shouldColorsBeInverted(getActivityDefinition())) {
            color = Color.WHITE;
        }

        View view = getView();

        if(view != null) {
            view.setBackgroundColor(color);
        }

        return color;
    }

    @Override
    public void onViewCreated(View mainView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(mainView, savedInstanceState);


        // The stored value is a color resource id, resolved against the activity here, so
        // onViewCreated must run while attached.
        mainView.findViewById(R.id.fragment_heart_rate_divider).setBackgroundColor(
                ContextCompat.getColor(getActivity(), dividerColorId));

        mCenteredCustomFontView.setText(ArgusIconMap.getInstance().get("HEART_FILLED"));

        // Rendering waits for the profile because the gauge needs the user's age; a new retriever
        // is made each time the view is created.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    @Nullable
    private ValueDefinition getValueDefinitionOrNull(ActivityDefinition activityDefinition) {
        // Returns the first value definition, or null when the list is null or empty; the
        // definition itself must not be null.
        return activityDefinition.getValueDefinitions() == null || activityDefinition.getValueDefinitions().isEmpty() ? null : activityDefinition.getValueDefinitions().get(0);
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return true;
    }

    @Override
    public boolean isFabAttached() {
        return true;
    }

    @Override
    public void fillData(@NonNull Bundle data, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(data, detailDescriptor);
        // Adds the divider color id after the base data, so onCreate can read it from the
        // arguments.
        data.putInt(DIVIDER_COLOR_ID, detailDescriptor.getDividerColorId());
    }

    @Override
    public CheckinDetailFragment.Editability getEditability() {
        // Heart-rate check-ins are never editable from this fragment.
        return Editability.NONE;
    }

    @Override
    public boolean isAlignedToSecondLine() {
        return true;
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        ICheckIn checkIn = getOldestCheckIn();
        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());
        ValueDefinition valueDefinition = getValueDefinitionOrNull(activityDefinition);
        // Without a value definition nothing is filled, leaving the text, timestamp and gauge at
        // their layout defaults.
        if(valueDefinition != null) {
            // Rounded to a whole number and clamped at 0, so a value of -3.4 shows as 0 and 72.6
            // shows as 73.
            long value = Math.round(checkIn.getValue());
            if (value < 0) {
                value = 0;
            }

            String unit = valueDefinition.getUnit();

            // Upper-cases the unit only when it is non-empty, so an empty or null unit is passed
            // through unchanged.
            if(!TextUtils.isEmpty(unit)) {
                unit = unit.toUpperCase();
            }

            CharSequence text = com.tellalio.android.argus.utils.TextUtils.createSpannable(
                    String.valueOf(value), Color.WHITE,
                    unit, Color.WHITE,
                    0.5f, " ", null);

            mTextView.setText(text);

            // Uses the default locale's date-and-time format for the check-in's timestamp.
            timestampTextView.setText(SimpleDateFormat.getDateTimeInstance().format(new Date(checkIn.getTimeStamp())));

            int userAge = userProfile.getAgeOrDefault();
            // The gauge gets the profile's age, or its default, together with the same clamped
            // value that is shown as text.
            mRainbowView.calculateProgress(userAge, Long.valueOf(value).intValue());
        }
    }
}
