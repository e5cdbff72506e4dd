// Stand-in for ActionBarSherlock's Menu (its AAR clashes with support 28); opaque, no member is used.
package com.actionbarsherlock.view;

public interface Menu {
}
