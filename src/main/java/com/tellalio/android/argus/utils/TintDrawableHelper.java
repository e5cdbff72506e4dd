/*
 * Produces theme-aware tints: it reads colours from the context's theme, folds the caller's
 * optional colours into a six-entry ColorStateList and applies that list to a mutated drawable
 * resource. The public getters choose the inactive default, either control normal or toolbar text
 * colour, and delegate to colorStateList, then to tint for drawables. The helper also paints a
 * toolbar and the status bar with the theme's primary colours.
 */
package com.tellalio.android.argus.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;

import com.tellalio.android.argus.R;

/**
 * Tints drawables and builds colour state lists from three colours: active (focused or
 * selected), inactive (the default state) and pressed (also checked and activated). A null
 * colour is taken from the theme: colorControlActivated for active and pressed, colorControlNormal
 * for inactive; toolbars use the theme's primary text colour instead of colorControlNormal.
 */
public class TintDrawableHelper {

    /**
     * A ColorStateList uses the first spec that the view's state matches, so pressed, checked and
     * activated win over focused and selected, and the empty spec last matches every other state
     * as the default; the colour array in colorStateList must keep this order.
     */
    private static final int[][] STATES = new int[][]{
            new int[]{android.R.attr.state_pressed},
            new int[]{android.R.attr.state_checked},
            new int[]{android.R.attr.state_activated},
            new int[]{android.R.attr.state_focused},
            new int[]{android.R.attr.state_selected},
            new int[]{}
    };

    private final Context mContext;

    public TintDrawableHelper(Context context) {
        mContext = context;
    }

    public int getControlNormalColor() {
        return themeColor(R.attr.colorControlNormal, 0xff757575);
    }

    private int getControlActivatedColor() {
        // Tries colorControlActivated, then colorAccent, then a fixed colour.
        return themeColor(R.attr.colorControlActivated, themeColor(R.attr.colorAccent, 0xff009688));
    }

    private int getToolbarTextColor() {
        return themeColor(android.R.attr.textColorPrimary, 0xffffffff);
    }

    public ColorStateList getDefaultColorStateList(Integer active, Integer inactive, Integer pressed) {
        return colorStateList(active, inactive, pressed, getControlNormalColor());
    }

    public ColorStateList getToolbarColorStateList() {
        // With all colours null: the activated theme colour for active and pressed, the primary
        // text colour otherwise.
        return getToolbarColorStateList(null, null, null);
    }

    public ColorStateList getToolbarColorStateList(Integer active, Integer inactive, Integer pressed) {
        return colorStateList(active, inactive, pressed, getToolbarTextColor());
    }

    public Drawable getControlDrawable(int drawableRes) {
        return getControlDrawable(null, null, null, drawableRes);
    }

    public Drawable getControlDrawable(Integer active, Integer inactive, Integer pressed, int drawableRes) {
        return getControlDrawable(active, inactive, pressed, drawableRes, PorterDuff.Mode.SRC_IN);
    }

    public Drawable getControlDrawable(Integer active, Integer inactive, Integer pressed, int drawableRes,
                                       PorterDuff.Mode mode) {
        return tint(drawableRes, getDefaultColorStateList(active, inactive, pressed), mode);
    }

    public Drawable getToolbarDrawable(int drawableRes) {
        return getToolbarDrawable(null, null, null, drawableRes, PorterDuff.Mode.SRC_IN);
    }

    public Drawable getToolbarDrawable(Integer active, Integer inactive, Integer pressed, int drawableRes,
                                       PorterDuff.Mode mode) {
        return tint(drawableRes, getToolbarColorStateList(active, inactive, pressed), mode);
    }

    public void setupToolbarBackgroundFromTheme(Toolbar toolbar) {
        if (toolbar != null) {
            toolbar.setBackgroundColor(themeColor(R.attr.colorPrimary, 0xff3f51b5));
        }
    }

    public void setupStatusBarBackgroundFromTheme(Activity activity) {
        ColorUtils.setStatusBarColor(activity, themeColor(R.attr.colorPrimaryDark, 0xff303f9f));
    }

    /**
     * Example: with all three colours null, pressed, checked, activated, focused and selected
     * views get the activated theme colour, and any other state gets defaultInactive.
     */
    private ColorStateList colorStateList(Integer active, Integer inactive, Integer pressed, int defaultInactive) {
        int activated = getControlActivatedColor();
        int pressedColor = pressed != null ? pressed : activated;
        int activeColor = active != null ? active : activated;
        int inactiveColor = inactive != null ? inactive : defaultInactive;
        return new ColorStateList(STATES,
                new int[]{pressedColor, pressedColor, pressedColor, activeColor, activeColor, inactiveColor});
    }

    private Drawable tint(int drawableRes, ColorStateList colors, PorterDuff.Mode mode) {
        Drawable drawable = ContextCompat.getDrawable(mContext, drawableRes);
        // A null drawable gives null, so callers must check the result.
        if (drawable == null) {
            return null;
        }
        // mutate keeps the tint off other drawables loaded from the same resource, which share
        // state; wrap lets DrawableCompat tint on older platform versions.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        DrawableCompat.setTintMode(wrapped, mode);
        return wrapped;
    }

    private int themeColor(int attr, int fallback) {
        // Reads the attribute from the context's theme, using the fallback when the theme does not
        // define it; recycle in finally releases the array even if getColor throws.
        TypedArray array = mContext.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
