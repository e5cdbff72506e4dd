// Stand-in for ActionBarSherlock's SherlockFragmentActivity (its AAR clashes with support 28): routes the options menu calls to the Sherlock-typed overloads.
package com.actionbarsherlock.app;

import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SherlockFragmentActivity extends FragmentActivity {
    private ActionBar mActionBar;

    public ActionBar getSupportActionBar() {
        if (mActionBar == null) {
            mActionBar = new ActionBar(this);
        }
        return mActionBar;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Hands over an empty menu that wraps nothing, so no item is shown; ActionBarSherlock
        // wraps the real menu.
        return onCreateOptionsMenu(new Menu() {
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItem() {
            @Override
            public int getItemId() {
                return item.getItemId();
            }
        }) || super.onOptionsItemSelected(item);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
