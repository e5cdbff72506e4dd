/*
 * Static helpers that set backgrounds, LinearLayout weights and margins, turn on full layout
 * animations, detach global layout listeners across platform versions and turn a count of fraction
 * digits into a power of ten.
 */
package com.tellalio.android.argus.utils;

import android.animation.LayoutTransition;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * Layout helpers for views built in code.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setBackground(View view, Drawable drawable) {
        ViewCompat.setBackground(view, drawable);
    }

    public static void setWeightToViewHorizontal(View view, int weight) {
        // Full width and zero height, so a vertical LinearLayout parent shares out its height by
        // weight; these params suit only a LinearLayout parent.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight));
    }

    public static void setWeightToViewVertical(View view, int weight) {
        view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
    }

    public static void setMarginToView(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Existing margin params are edited in place; other params are copied into new margin
        // params, and a view with none gets wrap_content both ways.
        ViewGroup.MarginLayoutParams marginParams = params instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) params
                : new ViewGroup.MarginLayoutParams(params != null ? params
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        marginParams.setMargins(left, top, right, bottom);
        view.setLayoutParams(marginParams);
    }

    /**
     * Animates appearing, disappearing and resized children; with animateParents the changes
     * also animate the ancestors.
     */
    public static void setLayoutTransitionToAnimateAll(ViewGroup viewGroup, boolean animateParents) {
        if (viewGroup == null) {
            return;
        }
        LayoutTransition transition = new LayoutTransition();
        // CHANGING is off by default in LayoutTransition, so without this, size changes of
        // children would not animate.
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.setAnimateParentHierarchy(animateParents);
        viewGroup.setLayoutTransition(transition);
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Removing from an observer that is no longer alive throws IllegalStateException, so that
        // case is skipped.
        if (!observer.isAlive()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            observer.removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * The number of steps per unit for the given fraction digits: 1 gives 10, 2 gives 100, 0
     * gives 0 (no fraction).
     */
    public static int fractionDigitsToFractionRange(int fractionDigits) {
        // The double from Math.pow is cast to int; from 10 digits on, the cast clamps to
        // Integer.MAX_VALUE, and negative digits give 0.
        return fractionDigits > 0 ? (int) Math.pow(10, fractionDigits) : 0;
    }
}
