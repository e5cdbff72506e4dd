// Stand-in for ActionBarSherlock's MenuItem (its AAR clashes with support 28).
package com.actionbarsherlock.view;

public interface MenuItem {
    int getItemId();
}
