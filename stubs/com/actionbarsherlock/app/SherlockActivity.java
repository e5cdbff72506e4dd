// Stand-in for ActionBarSherlock's SherlockActivity (its AAR clashes with support 28).
package com.actionbarsherlock.app;

import android.app.Activity;

public class SherlockActivity extends Activity {
    private ActionBar mActionBar;

    public ActionBar getSupportActionBar() {
        if (mActionBar == null) {
            mActionBar = new ActionBar(this);
        }
        return mActionBar;
    }
}
