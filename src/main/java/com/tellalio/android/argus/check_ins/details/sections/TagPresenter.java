/*
 * Rebuilds the group's children on every call, turning each tag into a centred TextView over a
 * rounded GradientDrawable. It uses the text and background colours current at that moment, so
 * callers set them first; the defaults are black text on white.
 */
package com.tellalio.android.argus.check_ins.details.sections;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.check_ins.details.sections.fragments.TagElement;

import java.util.List;

/**
 * Fills a view group (a flow layout) with one rounded label per tag.
 */
public class TagPresenter {

    private final Context mContext;
    private int mTagTextColor = Color.BLACK;
    private int mTagOvalAndIconColor = Color.WHITE;

    public TagPresenter(Context context) {
        mContext = context;
    }

    public void setTagTextColor(int color) {
        mTagTextColor = color;
    }

    public void setTagOvalAndIconColor(int color) {
        mTagOvalAndIconColor = color;
    }

    public void updateTagsInViewGroup(ViewGroup group, List<TagElement> tags) {
        // Cleared first, so repeated calls replace the labels instead of appending to them.
        group.removeAllViews();
        // Base unit of 8 dp: labels get 16 dp side padding and 4 dp top and bottom padding, plus 4
        // dp vertical and 8 dp right margins.
        int padding = dp(8);
        for (TagElement tag : tags) {
            TextView label = new TextView(mContext);
            label.setText(tag.getCaption());
            label.setTextColor(mTagTextColor);
            label.setGravity(Gravity.CENTER);
            label.setPadding(2 * padding, padding / 2, 2 * padding, padding / 2);
            GradientDrawable oval = new GradientDrawable();
            oval.setCornerRadius(dp(16));
            oval.setColor(mTagOvalAndIconColor);
            label.setBackground(oval);
            // The margins are set after addView, because only then does the label have layout
            // params from the group. The group must supply MarginLayoutParams, or the cast throws.
            group.addView(label);
            ((ViewGroup.MarginLayoutParams) label.getLayoutParams()).setMargins(0, padding / 2, padding, padding / 2);
        }
    }

    private int dp(int dp) {
        // Converts dp to pixels with the screen density and truncates to an int; for example, 8 dp
        // at density 2.0 gives 16 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }
}
