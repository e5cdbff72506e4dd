/*
 * Sorts activity definitions with higher suggest priorities first, a missing priority counting as
 * 0, ties broken by case-insensitive title, and nulls last.
 */
package com.tellalio.android.argus.main_menu;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.Comparator;

/**
 * Orders activity definitions by suggest priority, highest first, then by title; nulls go last.
 */
public class ActivityDefinitionByPriorityComparator implements Comparator<ActivityDefinition> {

    @Override
    public int compare(ActivityDefinition lhs, ActivityDefinition rhs) {
        if (lhs == null || rhs == null) {
            // Two nulls are equal; a null on the left returns 1, so it sorts after any non-null.
            return lhs == rhs ? 0 : (lhs == null ? 1 : -1);
        }
        // Swapped arguments sort descending: priorities 5 and 2 give Integer.compare(2, 5) = -1,
        // putting the 5 first.
        int byPriority = Integer.compare(priority(rhs), priority(lhs));
        return byPriority != 0 ? byPriority : TextUtils.stringCompareIgnoreCase(lhs.getTitle(), rhs.getTitle());
    }

    private static int priority(ActivityDefinition definition) {
        Integer priority = definition.getSuggestPriority();
        return priority != null ? priority : 0;
    }
}
