/*
 * Renders a list of string pairs as read-only stat cells, each one text view whose spannable puts
 * the pair's first string above its second. The type string chosen at construction picks the
 * style: a small, bordered cell with two resource colours, or a large, borderless, all-white cell
 * in a regular typeface loaded from assets once per adapter.
 */
package com.tellalio.android.argus.check_ins.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.List;

public class TwoLineStatAdapter extends ArrayAdapter<Pair<String, String>> {
    private Typeface typefaceRegular;
    private String type;

    public TwoLineStatAdapter(Context context, List<Pair<String, String>> objects, String type) {
        super(context, R.layout.two_line_stat_adapter, objects);

        this.type = type;

        this.typefaceRegular = Typeface.createFromAsset(getContext().getAssets(),
                getContext().getString(R.string.font_path_league_gothic_regular));
    }

    /**
     * Returning false for every position makes rows neither clickable nor selectable, so the list
     * is display only.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.fragment_stat_element,
                parent, false);
        final TextView textView = (TextView) root.findViewById(R.id.fragment_stat_element);
        final View border = root.findViewById(R.id.fragment_stat_border);

        Pair<String, String> current = getItem(position);

        int darkerTextColor, brighterTextColor;
        float intervalSeparator;
        CharSequence firstText = current.first;
        Typeface splitTypeface = null;
        // Only the exact string TYPE_VERTICAL selects the compact style; any other value, null
        // included, gets the large style, since equals is called on the constant.
        if("TYPE_VERTICAL".equals(type)) {
            // The one-argument setTextSize is in sp, the same unit as the 28 sp used for the other
            // type.
            textView.setTextSize(13.f);
            darkerTextColor = getContext().getResources().getColor(R.color.stat_element_darker);
            brighterTextColor = getContext().getResources().getColor(R.color.stat_element_brighter);
            intervalSeparator = 0.97F;
            border.setVisibility(View.VISIBLE);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.f);
            darkerTextColor = Color.WHITE;
            brighterTextColor = Color.WHITE;
            intervalSeparator = 0.31F;
            border.setVisibility(View.GONE);

            splitTypeface = this.typefaceRegular;

            // In the large style, a first string containing spaces is cut down to its last two
            // words, joined by a space span with interval 0.5; for example, "Total 12 km" splits
            // into [Total, 12, km] and only "12 km" is kept. A single word gives a one-element
            // array and is used unchanged.
            String[] firstTextParts = current.first.split(" ");
            if(firstTextParts.length > 1) {
                firstText = TextUtils.createSpannable(
                        firstTextParts[firstTextParts.length - 2], darkerTextColor,
                        firstTextParts[firstTextParts.length - 1], brighterTextColor,
                        0.5f, " ", splitTypeface
                );
            }
        }

        // Joins the first text, possibly restyled above, to the second string with a newline,
        // using the per-type colours and interval; splitTypeface stays null in the vertical style.
        CharSequence text = TextUtils.createSpannable(firstText,
                darkerTextColor, current.second, brighterTextColor, intervalSeparator, "\n",
                splitTypeface);

        textView.setText(text);

        return root;
    }
}
