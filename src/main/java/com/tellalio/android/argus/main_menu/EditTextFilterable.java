/*
 * Filters a copy of the activity definitions given at construction against typed text and hands
 * the matches to a listener. The Android Filter machinery calls performFiltering, which delegates
 * to matching, and then publishResults, which passes the list to afterFilter. The list is copied
 * once in the constructor, so later changes to the caller's list are not seen by the filter.
 */
package com.tellalio.android.argus.main_menu;

import android.widget.Filter;
import android.widget.Filterable;

import com.tellalio.android.argus.api.model.ActivityDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters activity definitions by the text typed: a definition matches when its title contains the text,
 * ignoring case; empty text matches nothing. The matches keep the order of the list given.
 */
public class EditTextFilterable implements Filterable {

    /**
     * Receives the matches after each filter pass; the list may be empty but is not null.
     */
    public interface FilterableEditTextEventListener {
        void afterFilter(List<ActivityDefinition> activityList);
    }

    private final List<ActivityDefinition> mDefinitions;
    private final FilterableEditTextEventListener mListener;
    /**
     * Per the Filter contract, performFiltering runs on a worker thread and publishResults on the
     * thread that called filter, so matching must only read mDefinitions.
     */
    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<ActivityDefinition> matches = matching(constraint);
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast holds because performFiltering above always stores a
            // List<ActivityDefinition> in values.
            mListener.afterFilter((List<ActivityDefinition>) results.values);
        }
    };

    public EditTextFilterable(List<ActivityDefinition> definitions, FilterableEditTextEventListener listener) {
        mDefinitions = new ArrayList<>(definitions);
        mListener = listener;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    List<ActivityDefinition> matching(CharSequence text) {
        List<ActivityDefinition> matches = new ArrayList<>();
        // Null becomes empty, which matches nothing. The text is trimmed and lower-cased in the
        // same locale as the titles below, so "  Run " becomes "run" and matches a title "Morning
        // Run".
        String query = text == null ? "" : text.toString().trim().toLowerCase(Locale.getDefault());
        if (!query.isEmpty()) {
            for (ActivityDefinition definition : mDefinitions) {
                String title = definition.getTitle();
                // Definitions without a title never match.
                if (title != null && title.toLowerCase(Locale.getDefault()).contains(query)) {
                    matches.add(definition);
                }
            }
        }
        return matches;
    }
}
