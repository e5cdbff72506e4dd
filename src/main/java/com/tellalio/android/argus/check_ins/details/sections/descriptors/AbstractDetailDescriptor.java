/*
 * Describes a check-in detail screen as an ordered list of fragments that a subclass builds once,
 * in the constructor. Everything else is derived from that list. The root background colour comes
 * from the last fragment. The scroll and alignment flags are true when at least one fragment
 * reports them. A null or empty list gives white and false.
 */
package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import android.graphics.Color;
import android.support.v4.app.FragmentManager;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.ICheckInChangedListener;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;

import java.util.ArrayList;

public abstract class AbstractDetailDescriptor {

    public abstract String getName();
    protected abstract ArrayList<CheckinDetailFragment> createFragmentList(FragmentManager fm, ArrayList<ICheckIn> bundledEntries);

    protected ArrayList<CheckinDetailFragment> fragments;
    private boolean hasNonScrollableFragments;


    public AbstractDetailDescriptor(FragmentManager fm, ArrayList<ICheckIn> bundledEntries) {
        // createFragmentList runs from this constructor, before the subclass's own field
        // initializers and constructor body. An override can therefore rely only on its arguments.
        fragments = createFragmentList(fm, bundledEntries);
        hasNonScrollableFragments = false;

        // The flag is computed once here. Fragments that createFragmentList left out are never
        // checked.
        if (fragments != null && !fragments.isEmpty()) {
            for (CheckinDetailFragment fragment : fragments) {
                if (!fragment.isScrollable()) {
                    hasNonScrollableFragments = true;
                    break;
                }
            }
        }
    }

    /**
     * Get all the fragments that make up the view
     *
     * @return List of fragments
     */
    public ArrayList<CheckinDetailFragment> getFragmentList() {
        return fragments;
    }


    /**
     * The colour of the last fragment fills the root, so the area below the list matches it. For
     * example, with three fragments the colour of the one at index 2 is used.
     */
    public final int getRootBackgroundColor() {
        int rv = Color.WHITE;

        if (fragments != null && !fragments.isEmpty()) {
            rv = fragments.get(fragments.size() - 1).getBackgroundColor();
        }

        return rv;
    }

    /**
     * Indicates if the details have fragments that are not scrollable
     *
     * @return true if there are any fragments which cannot be scrolled
     */
    public boolean hasNonScrollableFragments() {
        return hasNonScrollableFragments;
    }

    /**
     * Position of the share floating action button.
     *
     * @return -1 by default
     */
    public int shareFloatingActionButtonPosition() {
        return -1;
    }

    /**
     * Unlike the scroll flag, this is re-evaluated on every call, so it reflects each fragment's
     * current answer.
     */
    public boolean isAlignedToSecondLine() {
        boolean isAligned = false;

        if (fragments != null && !fragments.isEmpty()) {
            for (CheckinDetailFragment fragment : fragments) {
                if (fragment.isAlignedToSecondLine()) {
                    isAligned = true;
                    break;
                }
            }
        }
        return isAligned;
    }

    public interface SendNewData {
        void refresh(ArrayList<ICheckIn> bundledEntries);

        void attachCallback(ICheckInChangedListener  callback);
    }
}
