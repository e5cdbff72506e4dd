/*
 * build can first append tags that are missing from the text, then bolds each tag's text and
 * attaches a StyledClickableSpan with the tag's URL. Appending has to happen before spans are
 * placed, because span positions are found by searching the final string.
 */
package com.tellalio.android.argus.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.tellalio.android.argus.api.model.Tag;
import com.tellalio.android.argus.newsfeed.StyledClickableSpan;

import java.util.List;

/**
 * Bolds tag names inside a text and makes each one clickable through its URL. The string builder is
 * static and reused across calls, and each call resets it first; each call returns a new Spannable.
 */
public class SpannableTags {
    private static final StringBuilder stringBuilder = new StringBuilder("");

    private static String createStringWithAbsentTags(String text, List<Tag> tags) {
        stringBuilder.setLength(0);
        stringBuilder.append(text);
        if (tags != null) {
            for (Tag tag : tags) {
                // contains is a plain substring test, so a tag whose text sits inside a longer
                // word counts as present and is not appended.
                if (!text.contains(tag.getText())) {
                    stringBuilder.append(" ").append(tag.getText());
                }
            }
        }
        return stringBuilder.toString();
    }

    private static Spannable attachTagsToString(final String text, final List<Tag> tags) {
        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        if (tags == null) return spannableStringBuilder;

        for (Tag tag : tags) {
            // Only the first occurrence of a tag gets spans. Tags that are not found, which can
            // happen when absent tags were not appended, are skipped.
            int tagNameStart = text.indexOf(tag.getText());
            if (tagNameStart == -1) continue;
            spannableStringBuilder.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    tagNameStart, tagNameStart + tag.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannableStringBuilder.setSpan(
                    new StyledClickableSpan(tag.getUrl()),
                    tagNameStart, tagNameStart + tag.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        return spannableStringBuilder;
    }

    /**
     * Example: "Good night" with tag "sleep" and addAbsentTags true becomes "Good night sleep",
     * and both spans cover indices 11 to 16. With addAbsentTags false the same tag gets no span.
     */
    public static Spannable build(String text, List<Tag> tags, boolean addAbsentTags) {
        String actualText = text;
        if (addAbsentTags) {
            actualText = createStringWithAbsentTags(text, tags);
        }
        return attachTagsToString(actualText, tags);
    }
}
