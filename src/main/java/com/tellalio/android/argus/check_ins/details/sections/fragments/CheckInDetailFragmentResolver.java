package com.tellalio.android.argus.check_ins.details.sections.fragments;

import com.tellalio.android.argus.calories.fragment.ConsumedCaloriesDiaryFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows to get a {@link CheckinDetailFragment} singleton instance by providing its tag.
 */
public class CheckInDetailFragmentResolver {

    /**
     * Created on the first call to getInstance() and kept for the life of the process.
     */
    private static CheckInDetailFragmentResolver instance;

    /**
     * Mapping from {@link CheckinDetailFragment#getDetailFragmentTag()} value to {@link CheckinDetailFragment} class instance.
     */
    private Map<String, CheckinDetailFragment> nameToCheckInDetailFragment = new HashMap<>();

    /**
     * @return singleton instance of {@link  CheckInDetailFragmentResolver}
     */
    public static CheckInDetailFragmentResolver getInstance() {
        if (instance == null) {
            instance = new CheckInDetailFragmentResolver();
        }
        return instance;
    }

    /**
     * Each fragment is built once here and shared, so every get() with the same tag returns this
     * same object.
     */
    private CheckInDetailFragmentResolver() {
        register(new WeightFragment());
        register(new HeartRateFragment());
        register(new BloodPressureFragment());
        register(new DrinkFragment());
        register(new TagFragment());
        register(new NoteFragment());
        register(new NonScrollablePhotoFragment());
        register(new HeaderFragment());
        register(new CommunityFragment());
        register(new LocationFragment());
        register(new MapFragment());
        register(new SplitFragment());
        register(new PhotosFragment());
        register(new HeaderStatsFragment());
        register(new CaloriesFragment());
        register(new CheckInDetailsStatsFragment());
        register(new LabelWithGoalFragment());
        register(new BarGraphFragment());
        register(new ConsumedCaloriesDiaryFragment());
        register(new DetailsGridFragment());
        register(new PpgFragment());
    }

    /**
     * A later registration with a tag already present replaces the earlier entry.
     */
    private void register(CheckinDetailFragment fragment) {
        nameToCheckInDetailFragment.put(fragment.getDetailFragmentTag(), fragment);
    }

    /**
     * @param name tag of the fragment
     * @return singleton instance of the fragment specified by the tag or null if the tag is unknown
     * @see CheckinDetailFragment#getDetailFragmentTag()
     */
    public CheckinDetailFragment get(String name) {
        return nameToCheckInDetailFragment.get(name);
    }
}
