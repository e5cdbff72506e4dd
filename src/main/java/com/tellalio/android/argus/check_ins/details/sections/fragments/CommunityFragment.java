/*
 * Counts the entries of the oldest check-in's with property and shows them as a plural friends
 * phrase after a localised prefix. The section is hidden when the count is zero and is editable
 * only from completion.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.List;

/**
 * The friends tagged in the check-in ("with 2 friends").
 */
public class CommunityFragment extends TextSectionFragment {

    public static final String TAG = "CommunityFragment";

    public CommunityFragment() {
        super(16);
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        int count = getTaggedFriendsCount();
        // The count is passed twice: once to pick the plural form and once as the format argument.
        mTextView.setText(getString(R.string.details_with_prefix) + getResources().getQuantityString(R.plurals.details_friends, count, count));
    }

    private int getTaggedFriendsCount() {
        ICheckIn checkIn = getOldestCheckIn();
        List<Object> friends = checkIn != null && checkIn.containsProperty(APIObject.PROPERTY_WITH) ? checkIn.getPropertyAsList(APIObject.PROPERTY_WITH) : null;
        // A missing check-in or property counts as zero friends.
        return friends != null ? friends.size() : 0;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return getTaggedFriendsCount() > 0;
    }

    @Override
    public Editability getEditability() {
        return Editability.FROM_COMPLETION_ONLY;
    }
}
