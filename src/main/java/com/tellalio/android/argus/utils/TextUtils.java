/*
 * Small text helpers: null-safe emptiness and comparison, first-letter capitalising, asset
 * typeface loading through a shared cache, and builders for bold and two-part coloured spans. The
 * cache map is the only shared state, and its one user reads and writes it under the map's own
 * lock.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.tellalio.android.argus.newsfeed.CustomTypefaceSpan;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * String and span helpers; typefaces loaded from assets are cached by path.
 */
public final class TextUtils {

    /**
     * Typefaces keyed by asset path; only successful loads are stored, so a failing path is tried
     * again on each call.
     */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Null-safe; null sorts before any string.
     */
    public static int stringCompareIgnoreCase(String lhs, String rhs) {
        if (lhs == null || rhs == null) {
            // Worked through: (null, null) gives 0, (null, "a") gives -1 and ("a", null) gives 1.
            return lhs == null ? (rhs == null ? 0 : -1) : 1;
        }
        return lhs.compareToIgnoreCase(rhs);
    }

    /**
     * Upper-cases the first character, e.g. "running fast" gives "Running fast".
     */
    public static String capitalise(String text) {
        if (isEmpty(text)) {
            return text;
        }
        // Only the first char changes, by the default locale's case rules, so the result can
        // differ between locales; the rest is kept as is.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    public static Typeface loadTypefaceFromAssets(Context context, String assetPath) {
        // Lookup, load and store happen under one lock, so two threads cannot load the same path
        // at once.
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (RuntimeException e) {
                    Log.w("TextUtils", "Could not load typeface " + assetPath, e);
                    // The failure is logged and the platform default face is returned without
                    // being cached.
                    return Typeface.DEFAULT;
                }
                sTypefaces.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    public static CharSequence bold(CharSequence text) {
        // A null text is treated as empty.
        SpannableString spannable = new SpannableString(text != null ? text : "");
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Joins two coloured parts with a separator; the second part is scaled by the relative size,
     * e.g. ("12", white, "km", grey, 0.5f, " ", null) gives "12 km" with a half-size grey "km".
     * The typeface, when given, applies to the whole text.
     */
    public static Spannable createSpannable(CharSequence first, int firstColor, CharSequence second, int secondColor,
                                            float secondRelativeSize, String separator, Typeface typeface) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (first != null) {
            builder.append(first);
            builder.setSpan(new ForegroundColorSpan(firstColor), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The separator is appended only with a non-empty second part, so a lone first part gets
        // no trailing separator.
        if (!isEmpty(second)) {
            if (separator != null) {
                builder.append(separator);
            }
            // For ("12", "km", " ") the first colour covers 0 to 2, the separator at 2 gets no
            // span, and the second colour and size cover 3 to 5.
            int start = builder.length();
            builder.append(second);
            builder.setSpan(new ForegroundColorSpan(secondColor), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(secondRelativeSize), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (typeface != null) {
            builder.setSpan(new CustomTypefaceSpan(typeface), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
