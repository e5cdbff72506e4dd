/*
 * Links the alarm sound titles to their raw audio resource ids in both directions, and keeps an
 * ordered list of the titles. The three static collections are built once when the class loads,
 * each from its own hand-written list of 19 entries. Adding or renaming a sound therefore means
 * editing all three in step. Each is wrapped as unmodifiable, so callers only get read-only views.
 */
package com.tellalio.android.sleeptime.media;

import com.tellalio.android.sleeptime.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java to XML references bridge for sounds
 */
public class SleepTimeAlarmReferences {

    /**
     * Map of sound resources with their titles as a string
     */
    public static final Map<String, Integer> RESOURCES_MAP = createSleepTimeAlarmResources();

    /**
     * Map of sound titles with their resources
     */
    public static final Map<Integer, String> TITLES_MAP = createSleepTimeAlarmTitles();

    /**
     * Immutable list of titles.
     */
    public static final List<String> TITLES_LIST = createSleepTimeAlarmsList();

    private static Map<String, Integer> createSleepTimeAlarmResources() {
        // The capacity 19 is the number of entries put below.
        HashMap<String, Integer> map = new HashMap<>(19);

        // Titles are the keys, so a lookup must use the exact text, case and spacing included,
        // that TITLES_LIST holds.
        map.put("Morning Dew", R.raw.morning_dew);
        map.put("Alarm", R.raw.alarm);
        map.put("Birdy", R.raw.birdy);
        map.put("Chiming Door Bell", R.raw.chiming_door_bell);
        map.put("Crazy Dream", R.raw.crazy_dream);
        map.put("Crickets Calling", R.raw.crickets_calling);
        map.put("Departure", R.raw.departure);
        map.put("Digital Alarm Clock", R.raw.digital_alarm_clock);
        map.put("Dream Theme", R.raw.dream_theme);
        map.put("Electric 2", R.raw.electric_2);
        map.put("Electric", R.raw.electric);
        map.put("Free Fight", R.raw.free_flight);
        map.put("Harp", R.raw.harp);
        map.put("Krypton", R.raw.krypton);
        map.put("Morning Birds", R.raw.morning_birds);
        map.put("Positive", R.raw.positive);
        map.put("Sceptrum", R.raw.sceptrum);
        map.put("Sonar", R.raw.sonar);
        map.put("Water", R.raw.water);

        // Through this wrapper, put or remove on the returned map throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }

    private static Map<Integer, String> createSleepTimeAlarmTitles() {
        // This map is the reverse of the resources map. It stays a true inverse only while each
        // resource id belongs to one title, since a repeated id key would keep only the last put.
        HashMap<Integer, String> map = new HashMap<>(19);

        map.put(R.raw.morning_dew, "Morning Dew");
        map.put(R.raw.alarm, "Alarm");
        map.put(R.raw.birdy, "Birdy");
        map.put(R.raw.chiming_door_bell, "Chiming Door Bell");
        map.put(R.raw.crazy_dream, "Crazy Dream");
        map.put(R.raw.crickets_calling, "Crickets Calling");
        map.put(R.raw.departure, "Departure");
        map.put(R.raw.digital_alarm_clock, "Digital Alarm Clock");
        map.put(R.raw.dream_theme, "Dream Theme");
        map.put(R.raw.electric_2, "Electric 2");
        map.put(R.raw.electric, "Electric");
        map.put(R.raw.free_flight, "Free Fight");
        map.put(R.raw.harp, "Harp");
        map.put(R.raw.krypton, "Krypton");
        map.put(R.raw.morning_birds, "Morning Birds");
        map.put(R.raw.positive, "Positive");
        map.put(R.raw.sceptrum, "Sceptrum");
        map.put(R.raw.sonar, "Sonar");
        map.put(R.raw.water, "Water");

        return Collections.unmodifiableMap(map);
    }

    private static List<String> createSleepTimeAlarmsList() {
        // The order of these adds is the order of TITLES_LIST, unlike the two HashMaps, whose
        // iteration order is unspecified. A screen that needs a stable order should read this
        // list.
        ArrayList<String> list = new ArrayList<>(19);

        list.add("Morning Dew");
        list.add("Alarm");
        list.add("Birdy");
        list.add("Chiming Door Bell");
        list.add("Crazy Dream");
        list.add("Crickets Calling");
        list.add("Departure");
        list.add("Digital Alarm Clock");
        list.add("Dream Theme");
        list.add("Electric 2");
        list.add("Electric");
        list.add("Free Fight");
        list.add("Harp");
        list.add("Krypton");
        list.add("Morning Birds");
        list.add("Positive");
        list.add("Sceptrum");
        list.add("Sonar");
        list.add("Water");

        return Collections.unmodifiableList(list);
    }

}
