// Stand-in for ActionBarSherlock's ActionBar (its AAR clashes with support 28): tabs are kept here and mirrored on the platform action bar when the theme has one.
package com.actionbarsherlock.app;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class ActionBar {
    public static final int NAVIGATION_MODE_TABS = 2;

    private final Activity mActivity;
    private final List<Tab> mTabs = new ArrayList<>();
    private Tab mSelectedTab;

    private final android.app.ActionBar.TabListener mPlatformTabListener = new android.app.ActionBar.TabListener() {
        @Override
        public void onTabSelected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ft) {
            select((Tab) tab.getTag());
        }

        @Override
        public void onTabUnselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction ft) {
            select((Tab) tab.getTag());
        }
    };

    ActionBar(Activity activity) {
        mActivity = activity;
    }

    /**
     * This setter and the three below do nothing when the activity has no platform action bar,
     * whereas ActionBarSherlock draws its own bar on older devices whose platform has none.
     */
    public void setDisplayShowHomeEnabled(boolean showHome) {
        android.app.ActionBar platformBar = mActivity.getActionBar();
        if (platformBar != null) {
            platformBar.setDisplayShowHomeEnabled(showHome);
        }
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        android.app.ActionBar platformBar = mActivity.getActionBar();
        if (platformBar != null) {
            platformBar.setDisplayShowTitleEnabled(showTitle);
        }
    }

    public void setNavigationMode(int mode) {
        android.app.ActionBar platformBar = mActivity.getActionBar();
        if (platformBar != null) {
            platformBar.setNavigationMode(mode);
        }
    }

    public void hide() {
        android.app.ActionBar platformBar = mActivity.getActionBar();
        if (platformBar != null) {
            platformBar.hide();
        }
    }

    public Tab newTab() {
        return new Tab();
    }

    /** The first tab added is selected, as on the platform action bar. */
    public void addTab(Tab tab) {
        mTabs.add(tab);
        android.app.ActionBar platformBar = mActivity.getActionBar();
        if (platformBar != null) {
            tab.mPlatformTab = platformBar.newTab().setText(tab.mText).setTag(tab).setTabListener(mPlatformTabListener);
            platformBar.addTab(tab.mPlatformTab);
        } else if (mSelectedTab == null) {
            select(tab);
        }
    }

    /**
     * Selects by index in any navigation mode, whereas the platform action bar throws
     * IllegalStateException outside tab and list modes.
     */
    public void setSelectedNavigationItem(int position) {
        Tab tab = mTabs.get(position);
        android.app.ActionBar platformBar = mActivity.getActionBar();
        if (platformBar != null && tab.mPlatformTab != null) {
            platformBar.selectTab(tab.mPlatformTab);
        } else {
            select(tab);
        }
    }

    private void select(Tab tab) {
        FragmentTransaction ft = mActivity instanceof FragmentActivity
                ? ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction() : null;
        if (tab == mSelectedTab) {
            tab.mListener.onTabReselected(tab, ft);
        } else {
            Tab previous = mSelectedTab;
            mSelectedTab = tab;
            if (previous != null) {
                previous.mListener.onTabUnselected(previous, ft);
            }
            tab.mListener.onTabSelected(tab, ft);
        }
        if (ft != null && !ft.isEmpty()) {
            ft.commit();
        }
    }

    public class Tab {
        private CharSequence mText;
        private TabListener mListener;
        private android.app.ActionBar.Tab mPlatformTab;

        public Tab setText(int resId) {
            mText = mActivity.getText(resId);
            return this;
        }

        public Tab setTabListener(TabListener listener) {
            mListener = listener;
            return this;
        }
    }

    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);

        void onTabReselected(Tab tab, FragmentTransaction ft);
    }
}
