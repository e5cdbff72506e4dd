/*
 * Derives every colour of the check-in detail screens from one main colour: the definition's icon
 * colour, or the navigation colour resource when the definition is null. For inverted definitions
 * (food or consumed calories), the toolbar, the background and the chart are white, while the
 * status bar and the FAB icon keep the main colour. The status bar is the main colour passed
 * through ColorUtils.darkerColor with 0.2. The chart of a non-inverted screen uses 0.1.
 */
package com.tellalio.android.argus.check_ins.details;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ColorUtils;

/**
 * Colours of the check-in detail screens, taken from the activity definition's icon colour. Food
 * and calorie diaries are shown inverted: white sections and toolbar, coloured text.
 */
public final class DetailsBackgroundColorResolver {

    private DetailsBackgroundColorResolver() {
    }

    /**
     * A null definition is never inverted, so it gets the navigation colour on every surface.
     */
    public static boolean shouldColorsBeInverted(@Nullable ActivityDefinition definition) {
        return definition != null && ("food".equals(definition.getType()) || "consumedcalories".equals(definition.getType()));
    }

    public static int getToolbarColor(@Nullable ActivityDefinition definition) {
        return shouldColorsBeInverted(definition) ? Color.WHITE : getMainColor(definition);
    }

    public static int getStatusBarColorForLollipop(@Nullable ActivityDefinition definition) {
        // The inversion check is skipped here, so a white toolbar still gets a darker status bar
        // in the main colour.
        return ColorUtils.darkerColor(getMainColor(definition), 0.2f);
    }

    public static int getBackgroundColor(@Nullable ActivityDefinition definition) {
        // The background follows the toolbar: white when inverted, otherwise the main colour.
        return getToolbarColor(definition);
    }

    public static int getChartBackgroundColor(@Nullable ActivityDefinition definition) {
        return shouldColorsBeInverted(definition) ? Color.WHITE : ColorUtils.darkerColor(getMainColor(definition), 0.1f);
    }

    public static int getFabIconColor(@Nullable ActivityDefinition definition) {
        return getMainColor(definition);
    }

    private static int getMainColor(@Nullable ActivityDefinition definition) {
        // The fallback goes through the application context, so no Activity is needed to resolve
        // it.
        return definition != null ? definition.getIconColor()
                : ContextCompat.getColor(ApplicationContextProvider.getApplicationContext(), R.color.navigation_color);
    }
}
