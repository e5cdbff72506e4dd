/*
 * Shows the weight of the oldest check-in as one large centred line of text. onCreateView inflates
 * the container, then onViewCreated asks UserProfileRetriever for the current profile. When the
 * profile arrives, onRetrieved reads the first value definition of the check-in's activity and
 * formats its value with the profile's units. The text is added to the container only then, so the
 * section stays empty until the profile has been retrieved.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.timeline.formatters.WeightFormatter;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.TextUtils;

public class WeightFragment extends CheckinDetailFragment implements UserProfileRetriever.UserRetrieveListener {

    public static final String TAG = "WeightFragment";

    /**
     * Set in onCreateView; getBackgroundColor and onRetrieved add to it or paint it.
     */
    private LinearLayout elementContainer;

    @SuppressWarnings("unused")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The blood pressure layout is reused; only its container view is used here.
        View root = inflater.inflate(R.layout.fragment_blood_pressure, container, false);
        elementContainer = (LinearLayout) root.findViewById(R.id.fragment_blood_pressure_container);
        return root;
    }

    @SuppressWarnings("unused")
    @Override
    public int getBackgroundColor() {
        // Paints the container when it exists and returns the colour either way, so calling it
        // before onCreateView only returns the value.
        int color = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        if (elementContainer != null) {
            elementContainer.setBackgroundColor(color);
        }
        return color;
    }


    @SuppressWarnings("unused")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The result comes back in onRetrieved, which may run after the fragment has left its
        // activity, hence the check there.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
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
    public Editability getEditability() {
        return Editability.NONE;
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // Skips all work when the fragment is detached or its activity is finishing, since
        // getContext and getResources would not be usable.
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            ICheckIn checkIn = getOldestCheckIn();
            // The definition is looked up by the check-in's type and subtype; if none exists, or
            // it has no value definitions, nothing is shown.
            ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());
            if (activityDefinition != null && activityDefinition.getValueDefinitions() != null && !activityDefinition.getValueDefinitions().isEmpty()) {
                // Only the first value definition is shown; its tag names the check-in property
                // that holds the weight.
                ValueDefinition valueDefinition = (ValueDefinition) activityDefinition.getValueDefinitions().get(0);
                TextView textView = new TextView(getContext());
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setGravity(Gravity.CENTER);
                // The pixel offset is applied with COMPLEX_UNIT_PX, so the dimension is not scaled
                // a second time.
                int textSize = getResources().getDimensionPixelOffset(R.dimen.fragment_weight_value_text_size);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                double value = checkIn.getPropertyAsDouble(valueDefinition.getTag());
                // Negative values are shown as 0; for example, -2.5 is formatted as 0.
                if (value < 0) {
                    value = 0;
                }
                Typeface regularTypeface = TextUtils.loadTypefaceFromAssets(getContext(), getResources().getString(R.string.font_path_league_gothic_regular));
                WeightFormatter weightFormatter = new WeightFormatter();
                // The profile's units, or their default, decide how WeightFormatter writes the
                // value, with precise formatting turned on.
                weightFormatter.setUnitsType(userProfile.getUnitsOrDefault());
                weightFormatter.setPreciseFormat(true);

                // The formatted text is passed to createSpannable with white for both colours, a
                // 0.5 factor, a space separator and the regular typeface loaded from assets.
                Spannable spannable = TextUtils.createSpannable(weightFormatter.format(Double.valueOf(value), null), Color.WHITE, "", Color.WHITE, 0.5f, " ", regularTypeface);
                textView.setText(spannable);
                elementContainer.addView(textView);
            }
        }
    }
}
