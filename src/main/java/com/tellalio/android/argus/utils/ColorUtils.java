package com.tellalio.android.argus.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Colour arithmetic and colouring of the status bar and toolbars.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Lowers the HSV value by the given fraction: 0.2 gives a colour 20% darker.
     */
    public static int darkerColor(int color, float fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(0f, hsv[2] * (1f - fraction));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * True when the perceived luminance (ITU-R BT.601 weights) is above one half.
     */
    public static boolean isBrightColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            // Changing the window flags relayouts the window, so an unchanged state is left alone
            // (callers run this from layout listeners).
            if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) == 0) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            if (activity.getWindow().getStatusBarColor() != color) {
                activity.getWindow().setStatusBarColor(color);
            }
        }
    }

    /**
     * Below Lollipop the status bar cannot be coloured, and the fallback colour is the one the
     * caller shows in its place (usually the toolbar's).
     */
    public static void setStatusBarColor(Activity activity, int lollipopColor, int fallbackColor) {
        setStatusBarColor(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? lollipopColor : fallbackColor);
    }

    /**
     * Colours the title, subtitle, navigation and overflow icons, menu icons and the text and
     * icons of action views.
     */
    public static void setToolbarTextAndIconColors(Toolbar toolbar, int color) {
        if (toolbar == null) {
            return;
        }
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
        toolbar.setNavigationIcon(tint(toolbar.getNavigationIcon(), color));
        toolbar.setOverflowIcon(tint(toolbar.getOverflowIcon(), color));
        Menu menu = toolbar.getMenu();
        // Setting an icon re-lays out the menu, so items without one are left alone.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getIcon() != null) {
                menu.getItem(i).setIcon(tint(menu.getItem(i).getIcon(), color));
            }
        }
        colorChildren(toolbar, color);
    }

    private static void colorChildren(ViewGroup group, int color) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else if (child instanceof ViewGroup) {
                colorChildren((ViewGroup) child, color);
            }
        }
    }

    private static Drawable tint(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
