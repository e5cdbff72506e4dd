/*
 * Shows the check-in's note as an 18 sp text section, and is hidden when the note is null or
 * empty.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.List;

/**
 * The note written with the check-in.
 */
public class NoteFragment extends TextSectionFragment {

    public static final String TAG = "NoteFragment";

    public NoteFragment() {
        super(18);
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        mTextView.setText(getNote());
    }

    private String getNote() {
        ICheckIn checkIn = getOldestCheckIn();
        // With no check-in there is no note, which hides the section.
        return checkIn != null ? checkIn.getPropertyAsString(APIObject.PROPERTY_NOTE) : null;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return !TextUtils.isEmpty(getNote());
    }

    @Override
    public Editability getEditability() {
        return Editability.FROM_COMPLETION_ONLY;
    }
}
