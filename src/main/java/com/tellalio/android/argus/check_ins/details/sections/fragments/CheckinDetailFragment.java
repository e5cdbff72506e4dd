/*
 * Base for the sections of the details screen, keeping the shown check-ins in the fragment
 * arguments and deriving everything else from them. fillData must be applied to the arguments
 * before the section is used. getCheckIns, getOldestCheckIn and getActivityDefinition then read
 * them back, and the activity definition drives the background colour and, through contrast, the
 * text colour. Subclasses override refresh, shouldShowFragment and the layout and editability
 * hooks. onViewCreated hides the view when check-ins exist but shouldShowFragment is false.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.ICheckInChangedListener;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the check-in details screen. It reads the shown check-ins from its arguments
 * (put there by {@link #fillData}) and reports its edits to the screen through {@link #mListener}.
 */
public abstract class CheckinDetailFragment extends Fragment {

    public static final String CHECKINS_KEY = "CHECKINS_KEY";

    /**
     * Describes how a section may be edited; the base returns NONE.
     */
    public enum Editability { NONE, FROM_COMPLETION_ONLY, INLINE_OR_COMPLETION }

    protected ICheckInChangedListener mListener;

    public abstract String getDetailFragmentTag();

    public int getBackgroundColor() {
        return DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
    }

    public boolean isScrollable() {
        return true;
    }

    public boolean isAlignedToSecondLine() {
        return false;
    }

    public boolean shouldShowFragment() {
        return true;
    }

    public boolean isFabAttached() {
        return false;
    }

    public Editability getEditability() {
        return Editability.NONE;
    }

    public void refresh(List<ICheckIn> checkIns) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no check-ins in the arguments the view stays visible, since there is nothing to
        // decide from.
        if (getCheckIns() != null && !shouldShowFragment()) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Writes what the section needs into its arguments; the base puts the descriptor's check-ins.
     */
    public void fillData(@NonNull Bundle data, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        data.putParcelableArrayList(CHECKINS_KEY, detailDescriptor.getCheckIns());
    }

    @Nullable
    public ArrayList<ICheckIn> getCheckIns() {
        Bundle arguments = getArguments();
        // Returns null when no arguments are set, or when fillData never put the list.
        return arguments != null ? arguments.<ICheckIn>getParcelableArrayList(CHECKINS_KEY) : null;
    }

    @Nullable
    public ICheckIn getOldestCheckIn() {
        // Most sections read the oldest check-in; getFirstCheckin returns the first in list order
        // instead.
        return APIObjectUtils.getOldestCheckIn(getCheckIns());
    }

    @Nullable
    public ICheckIn getFirstCheckin() {
        ArrayList<ICheckIn> checkIns = getCheckIns();
        return checkIns == null || checkIns.isEmpty() ? null : checkIns.get(0);
    }

    @Nullable
    public ActivityDefinition getActivityDefinition() {
        ICheckIn checkIn = getOldestCheckIn();
        // With no check-in this returns null, and the colour resolver then receives null.
        return checkIn == null ? null : ActivityDefinitionsProvider.getInstance().getActivityForType(checkIn.getType(), checkIn.getSubtype());
    }

    public void useSmallPadding() {
        // Writes only when arguments exist; StatsFragment reads the flag under its own key.
        if (getArguments() != null) {
            getArguments().putBoolean(StatsFragment.USE_SMALL_PADDING, true);
        }
    }

    /**
     * White on a coloured section, dark grey on a bright one: whichever contrasts more.
     */
    protected int getTextColor() {
        int grey = ContextCompat.getColor(getActivity(), R.color.grey_color);
        int background = getBackgroundColor();
        // Example: on white, grey contrasts more and is chosen; on a dark colour white wins. A tie
        // picks white.
        return ColorUtils.calculateContrast(grey, background) > ColorUtils.calculateContrast(Color.WHITE, background) ? grey : Color.WHITE;
    }

    /**
     * A text view padded like the other sections, in the section's colours.
     */
    protected TextView newTextSection(Context context, float textSizeSp) {
        TextView textView = new TextView(context);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.outer_margin_checkins);
        // Left padding uses the inner margin, while top, right and bottom use the outer margin.
        textView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.inner_margin_checkins), margin, margin, margin);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setBackgroundColor(getBackgroundColor());
        textView.setTextColor(getTextColor());
        return textView;
    }

    public void attachCallback(ICheckInChangedListener listener) {
        mListener = listener;
    }
}
