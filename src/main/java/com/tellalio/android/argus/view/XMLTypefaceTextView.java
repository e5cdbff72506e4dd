/*
 * Reads a font asset path from the typefaceAsset XML attribute and applies the loaded typeface.
 * Other views also call the static applyTypeface, so any TextView can share this attribute
 * handling.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TextUtils;

/**
 * TextView whose typeface is an asset font named in XML by the {@code typefaceAsset} attribute.
 */
public class XMLTypefaceTextView extends AppCompatTextView {

    public XMLTypefaceTextView(Context context) {
        // A view created from code has no attributes, so it keeps the default typeface.
        super(context);
    }

    public XMLTypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this, attrs);
    }

    public XMLTypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(this, attrs);
    }

    static void applyTypeface(TextView view, AttributeSet attrs) {
        // Edit mode is skipped, so layout previews keep the default typeface.
        if (attrs == null || view.isInEditMode()) {
            return;
        }
        TypedArray typedArray = view.getContext().obtainStyledAttributes(attrs, R.styleable.XMLTypeface);
        String assetPath = typedArray.getString(R.styleable.XMLTypeface_typefaceAsset);
        // The TypedArray is recycled as soon as the path is read, since nothing else is needed
        // from it.
        typedArray.recycle();
        if (assetPath != null) {
            view.setTypeface(TextUtils.loadTypefaceFromAssets(view.getContext(), assetPath));
        }
    }
}
