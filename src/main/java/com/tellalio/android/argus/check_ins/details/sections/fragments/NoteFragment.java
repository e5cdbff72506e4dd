package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.List;

/**
 * The note written with the check-in.
 */
public class NoteFragment extends CheckinDetailFragment {

    public static final String TAG = "NoteFragment";

    private TextView mNoteView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNoteView = newTextSection(inflater.getContext(), 18);
        refresh(getCheckIns());
        return mNoteView;
    }

    @Override
    public void refresh(List<ICheckIn> checkIns) {
        mNoteView.setText(getNote());
    }

    private String getNote() {
        ICheckIn checkIn = getOldestCheckIn();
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
