/*
 * Shows one detail section as a grid of value-and-label pairs taken from the first check-in of a
 * bundle. newInstance packs the tag, entries, stat elements, colours, layout type and padding
 * choice into the arguments. onCreateView and the other overrides read them back from there. Each
 * stat element is filtered by speed or pace unit against the activity definition. Its value is
 * then formatted by a formatter looked up from the unit or property name, or read from a nested
 * sleep-report map or as a clock time. The resulting pairs go to a TwoLineStatAdapter in a two- or
 * three-column grid.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.adapters.TwoLineStatAdapter;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.timeline.formatters.FormatterFactory;
import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.UnitDependantNumberFormatter;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.view.ExpandableHeightGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class StatsFragment extends CheckinDetailFragment {
    /**
     * This is the bundle key under which the caller's tag is stored, not a log tag. Logging below
     * uses the class's simple name.
     */
    private static final String TAG = "TAG";
    public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";
    public static final String ELEMENTS = "ELEMENTS";
    public static final String TYPE_KEY = "TYPE_KEY";
    public static final String TYPE_VERTICAL = "TYPE_VERTICAL";
    public static final String TYPE_HORIZONTAL = "TYPE_HORIZONTAL";
    public static final String USE_SMALL_PADDING = "USE_SMALL_PADDINGS";
    private static final String DIVIDER_COLOR_ID = "DIVIDER_COLOR_ID";
    private static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
    private static final int ADDITIONAL_TOP_PADDING_FOR_VERTICAL_STATS = 23;


    public static StatsFragment newInstance(String tag, ArrayList<ICheckIn> bundledEntries,
                                            ArrayList<StatElement> elements, int backgroundColor,
                                            String type, boolean useSmallPadding, int dividerColorId) {
        StatsFragment statsFragment = new StatsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(TAG, tag);
        arguments.putParcelableArrayList("CHECKINS_KEY", bundledEntries);
        arguments.putParcelableArrayList(ELEMENTS, elements);
        // This is a colour resource id, not a colour. onCreateView resolves it, falling back to
        // R.color.transparent when it is absent.
        arguments.putInt(DIVIDER_COLOR_ID, dividerColorId);
        arguments.putInt(BACKGROUND_COLOR, backgroundColor);
        arguments.putString(TYPE_KEY, type);
        arguments.putBoolean(USE_SMALL_PADDING, useSmallPadding);
        statsFragment.setArguments(arguments);
        return statsFragment;
    }

    /**
     * Only the first entry is checked. The section is enabled as soon as one element's property is
     * present, unless that element is a speed element and the activity supports pace. Null or
     * empty entries give false. With entries present, elements must be non-null. activity is
     * dereferenced only once a property match is found. Example: with elements [speed, distance]
     * and pace available, speed is passed over and distance enables the section if the property
     * exists.
     */
    public static boolean isEnable(ArrayList<ICheckIn> bundledEntries, ArrayList<StatElement> elements, ActivityDefinition activity) {
        boolean enabled = false;
        if (bundledEntries != null && !bundledEntries.isEmpty()) {
            for (StatElement statElement : elements) {
                if (bundledEntries.get(0).containsProperty(statElement.getPropertyName()) &&
                        (!activity.isPaceUnitsAvailable() || !statElement.getUnit().equals("speed"))) {
                    enabled = true;
                    break;
                }
            }
        }
        return enabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_stats, container, false);
        // The view has not been attached yet, so this call only reads the colour. The returned
        // colour is painted here.
        root.setBackgroundColor(getBackgroundColor());

        root.findViewById(R.id.fragment_stats_divider).setBackgroundColor
                (getResources().getColor(getArguments().getInt(DIVIDER_COLOR_ID, R.color.transparent)));

        ExpandableHeightGridView expandableHeightGridView = (ExpandableHeightGridView) root.findViewById(R.id.fragment_stats_expandable);

        Bundle arguments = getArguments();
        // Small padding gives the outer margin on the left, right and bottom, with zero at the
        // top.
        if (arguments != null && arguments.getBoolean(USE_SMALL_PADDING, false)) {
            expandableHeightGridView.setPadding(getResources().getDimensionPixelSize(R.dimen.outer_margin_checkins), 0, getResources().getDimensionPixelSize(R.dimen.outer_margin_checkins), getResources().getDimensionPixelSize(R.dimen.outer_margin_checkins));
        }
        ICheckIn firstCheckin = getFirstCheckin();

        // Without a first check-in the inflated root is returned with an empty grid.
        if (firstCheckin != null) {
            ArrayList<StatElement> elements = null;
            if (arguments != null) {
                if (arguments.containsKey(ELEMENTS)) {
                    elements = arguments.getParcelableArrayList(ELEMENTS);
                }
            }


            ArrayList<Pair<String, String>> stats = new ArrayList<>();
            ActivityDefinition activity = ActivityDefinitionsProvider.getInstance().getActivityForType(firstCheckin.getType(), firstCheckin.getSubtype());
            boolean wasActiveDurationAdded = false;
            if (elements != null) {
                for (StatElement statElement : elements) {
                    // Speed rows are dropped when the activity is unknown or supports pace. Pace
                    // rows are dropped only when the activity is known and lacks pace. For
                    // example, with a null activity a pace row is kept and a speed row is dropped.
                    if (statElement.getUnit().equals("speed")
                            && (activity == null || activity.isPaceUnitsAvailable())) {
                        continue;
                    } else if (statElement.getUnit().equals("pace")
                            && activity != null && !activity.isPaceUnitsAvailable()) {
                        continue;
                    }
                    //skip all durations after active duration
                    if (wasActiveDurationAdded && statElement.getPropertyName().equals("duration")) {
                        continue;
                    }

                    // The unit is tried first. The property name is used only when no formatter
                    // matches the unit.
                    NumberFormatter statFormatter = FormatterFactory.getInstance().get(statElement.getUnit());
                    if (statFormatter == null) {
                        statFormatter = FormatterFactory.getInstance().get(statElement.getPropertyName());
                    }
                    if (statFormatter != null) {
                        // A top-level property wins over the nested sleep-report map. Only this
                        // path marks activeDuration as added. Values from the map are parsed
                        // through toString into a Double, so a non-numeric value throws
                        // NumberFormatException.
                        if (firstCheckin.containsProperty(statElement.getPropertyName())) {
                            stats.add(createPair(statFormatter, firstCheckin, statElement));
                            if (statElement.getPropertyName().equals("activeDuration")) {
                                wasActiveDurationAdded = true;
                            }
                        } else if (firstCheckin.containsProperty("sleepreport")) {
                            Map<String, Object> sleepReport = firstCheckin.getPropertyAsMap("sleepreport");
                            if (sleepReport.containsKey(statElement.getPropertyName())) {
                                Pair<String, String> pair = new Pair<>(
                                        statFormatter.format(Double.valueOf(sleepReport.get(statElement.getPropertyName()).toString()), null).toString(),
                                        TextUtils.capitalise(statElement.getDisplayText().toLowerCase()));
                                stats.add(pair);
                            }
                        }
                    } else {

                        Log.w(StatsFragment.class.getSimpleName(), "Missing formatter: |" + statElement.getUnit() + "| |" + statElement.getPropertyName() + "|");

                        // For sleep-report check-ins a row is added even when the value is
                        // missing. getSleepTimeStats then falls back to the check-in start or an
                        // empty string.
                        if (firstCheckin.getType().equals("sleepreport")) {
                            if (firstCheckin.containsProperty("sleepreport")) {
                                Map<String, Object> sleepReport = firstCheckin.getPropertyAsMap("sleepreport");
                                Object time = sleepReport.get(statElement.getPropertyName());
                                Pair<String, String> pair = getSleepTimeStats(time, firstCheckin, statElement);
                                stats.add(pair);
                            } else if (firstCheckin.containsProperty(statElement.getPropertyName())) {
                                Pair<String, String> pair = getSleepTimeStats(firstCheckin.getProperty(statElement.getPropertyName()), firstCheckin, statElement);
                                stats.add(pair);
                            }
                        } else {
                            // Other types show the raw string value and the display text as given,
                            // without the capitalisation used elsewhere.
                            if (firstCheckin.containsProperty(statElement.getPropertyName())) {
                                Pair<String, String> pair = new Pair<>(
                                        firstCheckin.getPropertyAsString(statElement.getPropertyName()),
                                        statElement.getDisplayText());
                                stats.add(pair);
                                if (statElement.getPropertyName().equals("activeDuration")) {
                                    wasActiveDurationAdded = true;
                                }
                            }
                        }
                    }
                }
            }
            // The vertical type always uses three columns and adds 23 dp of top padding, converted
            // to pixels. At a density of 2.0 that is 46 px. Otherwise three columns are used for
            // more than two stats: three stats give 3 columns, two give 2.
            if (arguments != null && TYPE_VERTICAL.equals(arguments.getString(TYPE_KEY))) {
                expandableHeightGridView.setNumColumns(3);
                int resultPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        ADDITIONAL_TOP_PADDING_FOR_VERTICAL_STATS, getResources().getDisplayMetrics());
                root.setPadding(root.getPaddingLeft(), root.getPaddingTop() + resultPix, root.getPaddingRight(), root.getPaddingBottom());
            } else if (stats.size() > 2) {
                expandableHeightGridView.setNumColumns(3);
            } else {
                expandableHeightGridView.setNumColumns(2);
            }

            TwoLineStatAdapter adapter;
            // The adapter receives the layout type, or null when there are no arguments.
            adapter = new TwoLineStatAdapter(getActivity(), stats, arguments != null ? arguments.getString(TYPE_KEY) : null);

            expandableHeightGridView.setAdapter(adapter);
        }
        return root;
    }

    /**
     * Uses 24-hour or 12-hour format according to the device setting, in the check-in's own time
     * zone. A Long or Date value is formatted as a clock time. Any other value, including null,
     * falls back to the check-in start. If there is no start, the value is an empty string. The
     * label is lowercased and then capitalised.
     */
    private Pair<String, String> getSleepTimeStats(Object time, ICheckIn firstCheckin, StatElement statElement) {
        SimpleDateFormat mTimeFormat;
        if (DateFormat.is24HourFormat(ApplicationContextProvider.getApplicationContext())) {
            mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            mTimeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }
        mTimeFormat.setTimeZone(firstCheckin.countDateTimeZone().toTimeZone());
        String startTime = "";

        Long start = firstCheckin.getStart();
        if (time != null && (time instanceof Long || time instanceof Date)) {
            startTime = mTimeFormat.format(time);
        } else if (start != null) {
            startTime = mTimeFormat.format(start);
        }
        String name = TextUtils.capitalise(statElement.getDisplayText().toLowerCase());
        return new Pair<>(startTime, name);
    }

    /**
     * A unit-dependent formatter is given the default profile's units before formatting, or metric
     * when there is no profile. The units are set on the instance returned by the factory.
     */
    Pair<String, String> createPair(NumberFormatter statFormatter, ICheckIn firstCheckin, StatElement statElement) {
        UserProfile defaultUserProfile = UserProfile.getDefaultUserProfile();
        if (statFormatter instanceof UnitDependantNumberFormatter) {
            UnitsType unitsType = defaultUserProfile != null ? defaultUserProfile.getUnits(UnitsType.METRIC) : UnitsType.METRIC;
            ((UnitDependantNumberFormatter) statFormatter).setUnitsType(unitsType);
        }
        return new Pair<>(
                statFormatter.format(firstCheckin.getPropertyAsDouble(statElement.getPropertyName()), null).toString(),
                TextUtils.capitalise(statElement.getDisplayText().toLowerCase()));
    }

    @Override
    public int getBackgroundColor() {
        View view = getView();
        Bundle arguments = getArguments();
        // Black unless the caller passed BACKGROUND_COLOR. onCreateView paints the new view; a
        // later call paints the view when it already exists.
        int backgroundColor = DEFAULT_BACKGROUND_COLOR;
        if(arguments != null) {
            backgroundColor = arguments.getInt(BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR);
        }
        if(view != null) {
            view.setBackgroundColor(backgroundColor);
        }
        return backgroundColor;
    }

    @Override
    public String getDetailFragmentTag() {
        // Returns an empty string when there are no arguments or no tag.
        Bundle arguments = getArguments();
        return arguments != null ? arguments.getString(TAG, "") : "";
    }

    @Override
    public boolean isAlignedToSecondLine() {
        Bundle arguments = getArguments();
        // Unlike the other getters, this does not check for null arguments, so it relies on
        // newInstance having set them. The section is aligned to the second line unless small
        // padding was requested.
        return !arguments.getBoolean(USE_SMALL_PADDING);
    }
}
