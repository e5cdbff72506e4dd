package com.tellalio.android.argus.check_ins.details.sections.descriptors;

import android.os.Bundle;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckInDetailFragmentResolver;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CommunityFragment;

import java.util.ArrayList;

/**
 * The sections of one kind of check-in details screen, in order, with the colours and captions
 * they share. Each descriptor holds its own fresh section fragments.
 */
public abstract class CheckInFragmentsDescriptor extends AbstractDetailDescriptor {

    private final String mName;
    private final boolean mWhiteSections;
    private ArrayList<ICheckIn> mCheckIns;

    /**
     * @param whiteSections whether the tag and text sections are white (dark tags and dividers)
     */
    protected CheckInFragmentsDescriptor(String name, boolean whiteSections) {
        super(null, null);
        mName = name;
        mWhiteSections = whiteSections;
        for (CheckinDetailFragment fragment : getFragmentList()) {
            if (fragment.getArguments() == null) {
                fragment.setArguments(new Bundle());
            }
        }
    }

    /**
     * New instances of the sections registered under the given tags.
     */
    protected static ArrayList<CheckinDetailFragment> sections(String... tags) {
        ArrayList<CheckinDetailFragment> fragments = new ArrayList<>();
        for (String tag : tags) {
            try {
                fragments.add(CheckInDetailFragmentResolver.getInstance().get(tag).getClass().newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot create the section " + tag, e);
            }
        }
        return fragments;
    }

    /**
     * True for the signed-in user's own check-ins, and for local ones with no owner yet.
     */
    public static boolean isCurrentUser(ICheckIn checkIn) {
        if (checkIn == null) {
            return false;
        }
        Session session = SessionController.getDefaultSession();
        return checkIn.getUserId() == null || (session != null && checkIn.getUserId().equalsIgnoreCase(session.getUserId()));
    }

    @Override
    public String getName() {
        return mName;
    }

    public CheckinDetailFragment getFragment(String tag) {
        for (CheckinDetailFragment fragment : getFragmentList()) {
            if (tag.equals(fragment.getDetailFragmentTag())) {
                return fragment;
            }
        }
        return null;
    }

    public ArrayList<ICheckIn> getCheckIns() {
        return mCheckIns;
    }

    /**
     * Hands the check-ins to every section (into its arguments).
     */
    public void fillData(ArrayList<ICheckIn> checkIns) {
        mCheckIns = checkIns;
        for (CheckinDetailFragment fragment : getFragmentList()) {
            fragment.fillData(fragment.getArguments(), this);
        }
    }

    /**
     * Called once the sections are added. They share the check-in list and talk to the screen
     * only, so nothing links them to one another.
     */
    public void wireFragments() {
    }

    public boolean isSocialAvailable() {
        return getFragment(CommunityFragment.TAG) != null;
    }

    public boolean isScrollingEnabled() {
        return true;
    }

    public boolean isEditableFromCompletionScreen() {
        for (CheckinDetailFragment fragment : getFragmentList()) {
            if (fragment.getEditability() != CheckinDetailFragment.Editability.NONE) {
                return true;
            }
        }
        return false;
    }

    public int getDividerColorId() {
        return mWhiteSections ? R.color.divider_color : R.color.white_50_alpha;
    }

    public int getOvalAndTagColorId() {
        return mWhiteSections ? R.color.grey_color : R.color.white;
    }

    public int getLeftIconColorId() {
        return mWhiteSections ? R.color.grey_color : R.color.white;
    }

    public int getTagTextColorId() {
        return mWhiteSections ? R.color.white : R.color.grey_color;
    }

    public int getTagDialogTextId() {
        return R.string.details_choose_tags;
    }

    public int getTagTextId() {
        return R.string.details_add_tags;
    }

    public String getTagEditScreenIconId() {
        return "USER_CUSTOM_TAG";
    }
}
