/*
 * Holds the predefined tag choices for each check-in type in one lazily created shared instance.
 * The constructor fills a map from type string to tag list, and TagFragment looks a list up by the
 * check-in type. Captions for food come from string resources and the other types use literal
 * English text; each is read once through the application context when the instance is built. Four
 * types get a list: "food", "heartrate", "sleepreport" and "status".
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.Context;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TagListFactory {
    /**
     * Created on the first getInstance call and kept for the life of the process, so the lists and
     * captions stay fixed after that.
     */
    private static TagListFactory instance;
    /**
     * Each type key maps to its own list; getTagsByType returns that list itself, so callers share
     * the same TagElement objects.
     */
    private Map<String, ArrayList<TagElement>> typeToTagsList = new HashMap<>();


    public static TagListFactory getInstance() {
        if (instance == null) {
            instance = new TagListFactory();
        }
        return instance;
    }

    private TagListFactory() {
        addFoodTags();
        addHeartRateTags();
        addSleepTimeTags();
        addStatusUpdateTags();

    }

    /**
     * Returns null for any type without a list, for example any type other than the four added in
     * the constructor.
     */
    @Nullable
    public ArrayList<TagElement> getTagsByType(String type) {
        return typeToTagsList.get(type);
    }

    private void addFoodTags() {
        ArrayList<TagElement> list = new ArrayList<>();
        list.add(new TagElement(getString(R.string.food_tag_caption_fruits), "fruits", getString(R.string.food_server_tag_fruits)));
        list.add(new TagElement(getString(R.string.food_tag_caption_veggies), "veggies", getString(R.string.food_server_tag_veggies)));
        list.add(new TagElement(getString(R.string.food_tag_caption_grains), "grains", getString(R.string.food_server_tag_grains)));
        list.add(new TagElement(getString(R.string.food_tag_caption_protein), "protein", getString(R.string.food_server_tag_protein)));
        list.add(new TagElement(getString(R.string.food_tag_caption_oils_fats), "oils", getString(R.string.food_server_tag_oils)));
        list.add(new TagElement(getString(R.string.food_tag_caption_dairy), "dairy", getString(R.string.food_server_tag_dairy)));
        list.add(new TagElement(getString(R.string.food_tag_caption_sweets), "sweets", getString(R.string.food_server_tag_sweets)));
        // The drinks element is passed "wine" as its second argument, while its caption and server
        // tag come from the drinks resources.
        list.add(new TagElement(getString(R.string.food_tag_caption_drinks), "wine", getString(R.string.food_server_tag_drinks)));
        typeToTagsList.put("food", list);
    }

    /**
     * ApplicationContextProvider must already hold a context before the first getInstance call,
     * since the constructor reads strings through it.
     */
    private String getString(int stringId) {
        return ApplicationContextProvider.getApplicationContext().getString(stringId);
    }


    private void addHeartRateTags() {
        ArrayList<TagElement> list = new ArrayList<>();
        list.add(new TagElement("Just woke up", "Just woke up", "Just woke up"));
        list.add(new TagElement("Before bed", "Before bed", "Before bed"));
        list.add(new TagElement("Exercising", "Exercising", "Exercising"));
        list.add(new TagElement("Post workout", "Post workout", "Post workout"));
        list.add(new TagElement("Tired", "Tired", "Tired"));
        list.add(new TagElement("Resting", "Resting", "Resting"));
        list.add(new TagElement("Home", "Home", "Home"));
        list.add(new TagElement("Work", "Work", "Work"));
        list.add(new TagElement("2 min before workout", "2 min before workout", "2 min before workout"));
        list.add(new TagElement("2 min after workout", "2 min after workout", "2 min after workout"));
        // The heartrate, sleepreport and status lists end with a custom-tag entry; the food list
        // has none.
        list.add(createCustomTag());
        typeToTagsList.put("heartrate", list);
    }


    private void addSleepTimeTags() {
        ArrayList<TagElement> list = new ArrayList<>();
        list.add(new TagElement("Caffeine", "Caffeine", "Caffeine"));
        list.add(new TagElement("Ate late", "Ate late", "Ate late"));
        list.add(new TagElement("Worked out", "Worked out", "Worked out"));
        list.add(new TagElement("Stressful day", "Stressful day", "Stressful day"));
        list.add(new TagElement("Not my bed", "Not my bed", "Not my bed"));
        list.add(new TagElement("Alcohol", "Alcohol", "Alcohol"));
        list.add(new TagElement("Tobacco", "Tobacco", "Tobacco"));
        list.add(new TagElement("Electronics before bed", "Electronics before bed", "Electronics before bed"));
        list.add(createCustomTag());
        typeToTagsList.put("sleepreport", list);
    }


    /**
     * Status has no predefined tags, only the custom entry, so in TagFragment every status tag
     * except "CUSTOM_TAG" becomes a user custom tag.
     */
    private void addStatusUpdateTags() {
        ArrayList<TagElement> list = new ArrayList<>();
        list.add(createCustomTag());
        typeToTagsList.put("status", list);
    }

    /**
     * Each call builds a new element, so every list holds its own custom-tag instance, built with
     * false as the extra constructor argument.
     */
    private TagElement createCustomTag() {
        Context context = ApplicationContextProvider.getApplicationContext();
        return new TagElement(context.getString(R.string.custom_tag), "CUSTOM_TAG", "CUSTOM_TAG", false);

    }


}
