/*
 * Serves a list of TitledFragment pages to a ViewPager, taking each page title from its fragment.
 * Positions index straight into the list, so list order is page order.
 */
package com.tellalio.android.argus.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tellalio.android.argus.main_menu.TitledFragment;

import java.util.List;

/**
 * Pager over a list of TitledFragments, each page titled by its fragment.
 */
public class TitledViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * The list is held by reference. Changes made to it later alter what getCount and getItem
     * return, and the adapter sends no notification.
     */
    private final List<TitledFragment> mFragments;

    public TitledViewPagerAdapter(FragmentManager fragmentManager, List<TitledFragment> fragments) {
        super(fragmentManager);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).getPageTitle();
    }
}
