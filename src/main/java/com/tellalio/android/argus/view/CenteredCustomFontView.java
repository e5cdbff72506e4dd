/*
 * A text view that loads the icon font from assets and centres one glyph in its bounds. The
 * three-argument constructor does all the setup, and the other two delegate to it.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TextUtils;

/**
 * Shows one icon-font glyph (from ArgusIconMap or MaterialDesignIconMap) centred in its bounds.
 */
public class CenteredCustomFontView extends AppCompatTextView {

    public CenteredCustomFontView(Context context) {
        this(context, null);
    }

    public CenteredCustomFontView(Context context, AttributeSet attrs) {
        // Uses the platform text view style as the default, as a plain TextView does.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CenteredCustomFontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        // Removing the font padding lets centre gravity centre the glyph itself rather than the
        // line box.
        setIncludeFontPadding(false);
        // Assets are not loaded in the layout editor's preview.
        if (!isInEditMode()) {
            setTypeface(TextUtils.loadTypefaceFromAssets(context, context.getString(R.string.font_path_material_design_set)));
        }
    }
}
