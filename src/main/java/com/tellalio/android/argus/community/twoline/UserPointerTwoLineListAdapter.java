/*
 * Each row view is inflated once with the fixed colours, description, checkbox visibility and one
 * shared click listener; getView then binds the item's name, checked state, avatar and id tag on
 * every call, recycled views included. The checked state lives only in mCheckedIds, keyed by
 * pointer id, not in the CheckBox views, so it survives scrolling and view reuse. A click reads
 * the row's tag to find the user, then either toggles the id and redraws the list or, when
 * checkboxes are not visible, opens the user's details.
 */
package com.tellalio.android.argus.community.twoline;

import android.content.res.ColorStateList;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.community.UserPointerInterface;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of avatar, name and a fixed description; with a visible checkbox a click toggles the row,
 * otherwise it opens the user's details.
 */
public class UserPointerTwoLineListAdapter extends ArrayAdapter<UserPointerInterface> {

    private final AppCompatActivity mActivity;
    private final ColorStateList mTitleColor;
    private final String mDescription;
    private final ColorStateList mDescriptionColor;
    private final int mCheckboxVisibility;
    /**
     * Survives clear(), so checks on users filtered out of the list are kept; callers can change
     * it directly through getCheckedIds.
     */
    private final Set<String> mCheckedIds = new LinkedHashSet<>();

    public UserPointerTwoLineListAdapter(AppCompatActivity activity, ColorStateList titleColor, String description,
                                         ColorStateList descriptionColor, int checkboxVisibility) {
        this(activity, new ArrayList<UserPointerInterface>(), titleColor, description, descriptionColor, checkboxVisibility);
    }

    /**
     * Colour ints are wrapped into single-colour state lists; this variant always hides
     * checkboxes, so its rows open user details.
     */
    public UserPointerTwoLineListAdapter(AppCompatActivity activity, ArrayList<UserPointerInterface> items, int titleColor,
                                         String description, int descriptionColor) {
        this(activity, items, ColorStateList.valueOf(titleColor), description, ColorStateList.valueOf(descriptionColor), View.GONE);
    }

    private UserPointerTwoLineListAdapter(AppCompatActivity activity, List<UserPointerInterface> items, ColorStateList titleColor,
                                          String description, ColorStateList descriptionColor, int checkboxVisibility) {
        super(activity, R.layout.listview_avatar_two_line, items);
        mActivity = activity;
        mTitleColor = titleColor;
        mDescription = description;
        mDescriptionColor = descriptionColor;
        mCheckboxVisibility = checkboxVisibility;
    }

    /** Ids of the checked rows, in the order they were checked. */
    public Set<String> getCheckedIds() {
        return mCheckedIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_avatar_two_line, parent, false);
            ((TextView) convertView.findViewById(R.id.listview_avatar_two_line_element_title)).setTextColor(mTitleColor);
            TextView description = (TextView) convertView.findViewById(R.id.listview_avatar_two_line_element_description);
            description.setTextColor(mDescriptionColor);
            description.setText(mDescription);
            convertView.findViewById(R.id.listview_avatar_two_line_element_checkbox).setVisibility(mCheckboxVisibility);
            convertView.setOnClickListener(mOnRowClick);
        }
        final UserPointerInterface item = getItem(position);
        ((TextView) convertView.findViewById(R.id.listview_avatar_two_line_element_title)).setText(item.getPointerName());
        ((CheckBox) convertView.findViewById(R.id.listview_avatar_two_line_element_checkbox))
                .setChecked(mCheckedIds.contains(item.getPointerId()));
        ImageView avatar = (ImageView) convertView.findViewById(R.id.listview_avatar_two_line_element_avatar);
        PicassoHttps.buildAvatarRequest(API.getUserProfilePictureUrl(item.getPointerId(), avatar.getWidth()), avatar);
        // The tag tells the shared click listener which user the row shows; it is reset on every
        // bind because views are recycled.
        convertView.setTag(item.getPointerId());
        return convertView;
    }

    private final View.OnClickListener mOnRowClick = new View.OnClickListener() {
        @Override
        public void onClick(View row) {
            String id = (String) row.getTag();
            // Any visibility other than VISIBLE makes rows open the user's details, with the row's
            // avatar view handed to the start call.
            if (mCheckboxVisibility != View.VISIBLE) {
                UserDetailsActivity.start(mActivity, row.findViewById(R.id.listview_avatar_two_line_element_avatar), id);
                return;
            }
            // remove returns false when the id was not checked, so one call both unchecks and
            // tells whether to check instead; a re-checked id moves to the end of the order.
            if (!mCheckedIds.remove(id)) {
                mCheckedIds.add(id);
            }
            // Redraws so getView sets every CheckBox from the set again.
            notifyDataSetChanged();
        }
    };
}
