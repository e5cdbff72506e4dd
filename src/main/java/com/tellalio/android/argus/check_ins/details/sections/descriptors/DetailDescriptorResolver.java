/*
 * Maps a details layout id to a new CheckInFragmentsDescriptor subclass whose createFragmentList
 * names its sections by tag through sections(). A null id is switched on as the default sport
 * layout, and an unknown id recurses once into get(DEFAULT_ID). The boolean given to each
 * descriptor picks white sections (consumed calories, food, status, sport) or coloured ones
 * (sleep, heart rate, drink, weight, steps, calories). Some layouts also override the tag dialog
 * text or turn scrolling off. The sleep layout adds one StatsFragment built here, coloured from
 * the "sleepreport" definition.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import android.support.v4.app.FragmentManager;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.calories.fragment.ConsumedCaloriesDiaryFragment;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.fragments.BarGraphFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CaloriesFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckInDetailsStatsFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CommunityFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.DetailsGridFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.DrinkFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.HeaderFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.HeaderStatsFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.HeartRateFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.LabelWithGoalFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.LocationFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.MapFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.NonScrollablePhotoFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.NoteFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.PhotosFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.PpgFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.SplitFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatElement;
import com.tellalio.android.argus.check_ins.details.sections.fragments.StatsFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.TagFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.WeightFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Gives the descriptor (the list of sections) for a details layout id of the activity
 * definitions; an unknown id gets the sport layout "AZAggSportCheckIn".
 */
public class DetailDescriptorResolver {

    private static final String DEFAULT_ID = "AZAggSportCheckIn";

    private static DetailDescriptorResolver sInstance;

    /**
     * A lazily created singleton; synchronized so concurrent first calls share one instance. It
     * keeps no state besides itself.
     */
    public static synchronized DetailDescriptorResolver getInstance() {
        if (sInstance == null) {
            sInstance = new DetailDescriptorResolver();
        }
        return sInstance;
    }

    /**
     * A new descriptor, with its own section fragments, on every call.
     */
    public CheckInFragmentsDescriptor get(String id) {
        // Switching on a null String would throw, so null is replaced here, but id itself stays
        // null. That is why the sport case names its descriptor with DEFAULT_ID instead of id: a
        // null id still yields the name "AZAggSportCheckIn".
        switch (id != null ? id : DEFAULT_ID) {
            case "AZSleepCheckIn":
                // false selects the coloured style: white tags and ovals, grey tag text and
                // half-alpha white dividers.
                return new CheckInFragmentsDescriptor(id, false) {
                    @Override
                    protected ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
                        // The hand-built stats come right after the header, and the remaining
                        // sections follow in the order given here.
                        ArrayList<CheckinDetailFragment> fragments = sections(HeaderFragment.TAG);
                        // Built here rather than by the resolver, because it needs its stat
                        // elements and colour passed in.
                        fragments.add(createSleepStats());
                        fragments.addAll(sections(BarGraphFragment.TAG, TagFragment.TAG, NoteFragment.TAG, PhotosFragment.TAG));
                        return fragments;
                    }

                    // Sleep, heart rate and food each change only the tag dialog text; the other
                    // layouts keep the base text.
                    @Override
                    public int getTagDialogTextId() {
                        return R.string.details_tags_sleep;
                    }
                };
            case "AZHeartRateCheckIn":
                // This layout shares the tag and note sections with the others but has no photos,
                // location or community sections.
                return new CheckInFragmentsDescriptor(id, false) {
                    @Override
                    protected ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
                        return sections(HeartRateFragment.TAG, PpgFragment.TAG, TagFragment.TAG, NoteFragment.TAG);
                    }

                    @Override
                    public int getTagDialogTextId() {
                        return R.string.details_tags_heart_rate;
                    }
                };
            case "AZDrinkCheckIn":
                return new CheckInFragmentsDescriptor(id, false) {
                    @Override
                    protected ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
                        return sections(DrinkFragment.TAG);
                    }
                };
            case "AZWeightCheckIn":
                return new CheckInFragmentsDescriptor(id, false) {
                    @Override
                    protected ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
                        return sections(WeightFragment.TAG, NoteFragment.TAG);
                    }
                };
            case "AZConsumedCaloriesCheckIn":
                // true selects white sections with grey tags and dividers. This matches the white
                // toolbar and background that DetailsBackgroundColorResolver gives
                // consumed-calories definitions.
                return new CheckInFragmentsDescriptor(id, true) {
                    @Override
                    protected ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
                        return sections(ConsumedCaloriesDiaryFragment.TAG);
                    }

                    @Override
                    public boolean isScrollingEnabled() {
                        // The diary is the only section, and this descriptor reports scrolling as
                        // disabled for it.
                        return false;
                    }
                };
            case "AZFoodCheckIn":
                return new CheckInFragmentsDescriptor(id, true) {
                    @Override
                    protected ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
                        // Includes CommunityFragment, so isSocialAvailable is true here. The same
                        // holds for status and sport, but not for sleep, heart rate, drink,
                        // weight, steps or calories.
                        return sections(NonScrollablePhotoFragment.TAG, CaloriesFragment.TAG, NoteFragment.TAG, TagFragment.TAG, LocationFragment.TAG, CommunityFragment.TAG);
                    }

                    @Override
                    public int getTagDialogTextId() {
                        return R.string.details_tags_food;
                    }
                };
            case "AZStatusCheckIn":
                return new CheckInFragmentsDescriptor(id, true) {
                    @Override
                    protected ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
                        return sections(NoteFragment.TAG, PhotosFragment.TAG, TagFragment.TAG, LocationFragment.TAG, CommunityFragment.TAG);
                    }
                };
            case "AZStepsCheckIn":
                return new CheckInFragmentsDescriptor(id, false) {
                    @Override
                    protected ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
                        return sections(LabelWithGoalFragment.TAG, DetailsGridFragment.TAG);
                    }
                };
            case "AZCaloriesCheckIn":
                return new CheckInFragmentsDescriptor(id, false) {
                    @Override
                    protected ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
                        return sections(CaloriesFragment.TAG, DetailsGridFragment.TAG);
                    }
                };
            case "AZAggSportCheckIn":
                // DEFAULT_ID rather than id, so the null-id path gets a real name.
                return new CheckInFragmentsDescriptor(DEFAULT_ID, true) {
                    @Override
                    protected ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
                        return sections(MapFragment.TAG, HeaderStatsFragment.TAG, CheckInDetailsStatsFragment.TAG, SplitFragment.TAG, NoteFragment.TAG, PhotosFragment.TAG, TagFragment.TAG, LocationFragment.TAG, CommunityFragment.TAG);
                    }
                };
            default:
                // Any other id, e.g. a misspelt one, lands on the sport case. DEFAULT_ID is a case
                // label, so the recursion stops after one step.
                return get(DEFAULT_ID);
        }
    }

    /**
     * Six stats: start and end as times, deep, light and awake sleep as durations, and the
     * check-in value as a percentage.
     */
    private static StatsFragment createSleepStats() {
        ArrayList<StatElement> elements = new ArrayList<>(Arrays.asList(
                new StatElement("start", "time", R.string.details_stat_fell_asleep),
                new StatElement("end", "time", R.string.details_stat_woke_up),
                new StatElement("deepDuration", "duration", R.string.details_stat_deep_sleep),
                new StatElement("lightDuration", "duration", R.string.details_stat_light_sleep),
                new StatElement("awakeDuration", "duration", R.string.details_stat_awake),
                new StatElement("value", "%", R.string.details_stat_sleep_quality)));
        // The "sleepreport" definition is read each time a sleep descriptor is built. Sleep
        // reports are not inverted, so the colour is the icon colour, or the navigation colour
        // when no definition is found.
        int color = DetailsBackgroundColorResolver.getBackgroundColor(ActivityDefinitionsProvider.getInstance().getActivityForType("sleepreport", null));
        // Uses the horizontal stats type with half-alpha white as the last colour resource.
        return StatsFragment.newInstance("SleepStatsFragment", null, elements, color, StatsFragment.TYPE_HORIZONTAL, false, R.color.white_50_alpha);
    }
}
