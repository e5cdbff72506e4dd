/*
 * A text span that applies one typeface both when text is measured and when it is drawn, so layout
 * uses the same metrics as drawing. Style bits the paint's previous typeface had but the new
 * typeface lacks are imitated with fake bold and skew.
 */
package com.tellalio.android.argus.newsfeed;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws its text in the given typeface, keeping the style (bold, italic) that other spans ask for.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public CustomTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        Typeface old = paint.getTypeface();
        int oldStyle = old != null ? old.getStyle() : 0;
        // These are the bits set in the old style but not in the new typeface. For example, old
        // BOLD_ITALIC (3) with a plain new typeface (0) leaves 3, so both fake bold and skew
        // apply.
        int missingStyle = oldStyle & ~mTypeface.getStyle();
        if ((missingStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missingStyle & Typeface.ITALIC) != 0) {
            // A negative skew slants glyphs rightward to mimic italic.
            paint.setTextSkewX(-0.25f);
        }
        // Set last; the fake bold and skew set above stay on the paint alongside it.
        paint.setTypeface(mTypeface);
    }
}
