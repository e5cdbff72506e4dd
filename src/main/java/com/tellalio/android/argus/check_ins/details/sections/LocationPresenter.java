package com.tellalio.android.argus.check_ins.details.sections;

import android.content.Context;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.TextUtils;

/**
 * Shows a tagged place as "at <name>", or the tag-a-place caption when there is none.
 */
public class LocationPresenter {

    private final Context mContext;

    public LocationPresenter(Context context) {
        mContext = context;
    }

    public void setTagText(TextView textView, String placeName) {
        if (TextUtils.isEmpty(placeName)) {
            textView.setText(R.string.details_tag_place_caption);
        } else {
            textView.setText(android.text.TextUtils.concat(mContext.getString(R.string.details_place_prefix), TextUtils.bold(placeName)));
        }
    }
}
