package com.tellalio.android.argus.calories.common;

import android.support.v4.app.Fragment;

/**
 * Fragment shown inside a {@link BaseFragmentActivity}'s stack.
 */
public class BaseFragment extends Fragment {

    public BaseFragmentActivity getParent() {
        return (BaseFragmentActivity) getActivity();
    }

    /**
     * Returns true when the activity may handle Back, false when the fragment consumed it.
     */
    public boolean onBackPressed() {
        return true;
    }
}
