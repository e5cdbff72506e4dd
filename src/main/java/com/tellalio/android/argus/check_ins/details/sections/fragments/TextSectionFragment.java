/*
 * Base for details sections made of a single text view at a fixed size in sp. onCreateView builds
 * the view and immediately calls the subclass's refresh to fill it.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A section that is one text view, filled by {@link #refresh}.
 */
abstract class TextSectionFragment extends CheckinDetailFragment {

    /**
     * Assigned only in onCreateView; subclasses' refresh methods write to it, so they must not run
     * before the view exists.
     */
    protected TextView mTextView;

    private final float mTextSizeSp;

    TextSectionFragment(float textSizeSp) {
        mTextSizeSp = textSizeSp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTextView = newTextSection(inflater.getContext(), mTextSizeSp);
        // The view is assigned before refresh runs, because refresh dereferences mTextView.
        refresh(getCheckIns());
        return mTextView;
    }
}
