package com.tellalio.android.argus.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over fragment definitions. getItem returns the page's live fragment: the one the
 * fragment manager holds for that page (also after re-creation), else one created once and kept.
 */
public class BasicFragmentsViewPagerAdapter extends FragmentPagerAdapter {

    /** Title, class and arguments of one page. */
    public static class FragmentDefinition {
        private final CharSequence mTitle;
        private final Class<? extends Fragment> mFragmentClass;
        private final Bundle mArguments;

        public FragmentDefinition(CharSequence title, Class<? extends Fragment> fragmentClass, Bundle arguments) {
            mTitle = title;
            mFragmentClass = fragmentClass;
            mArguments = arguments;
        }
    }

    private final String mTag;
    private final FragmentManager mFragmentManager;
    private final List<FragmentDefinition> mDefinitions;
    private final SparseArray<Fragment> mFragments = new SparseArray<>();

    /**
     * @param tag names this pager; fragments restored by the fragment manager are matched to their
     *            page through it together with the page position
     */
    public BasicFragmentsViewPagerAdapter(String tag, FragmentManager fragmentManager, List<FragmentDefinition> definitions) {
        super(fragmentManager);
        mTag = tag;
        mFragmentManager = fragmentManager;
        mDefinitions = definitions;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = mFragments.get(position);
        if (fragment == null) {
            fragment = findRestoredFragment(position);
        }
        if (fragment == null) {
            FragmentDefinition definition = mDefinitions.get(position);
            try {
                fragment = definition.mFragmentClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot create page " + definition.mFragmentClass, e);
            }
            if (definition.mArguments != null) {
                fragment.setArguments(definition.mArguments);
            }
        }
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        return ((long) mTag.hashCode() << 16) + position;
    }

    /** Pages added by this adapter carry the tag FragmentPagerAdapter gives them, which ends with the item id. */
    private Fragment findRestoredFragment(int position) {
        String suffix = ":" + getItemId(position);
        for (Fragment fragment : mFragmentManager.getFragments()) {
            if (fragment != null && fragment.getTag() != null && fragment.getTag().endsWith(suffix)
                    && fragment.getClass() == mDefinitions.get(position).mFragmentClass) {
                return fragment;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mDefinitions.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mDefinitions.get(position).mTitle;
    }
}
