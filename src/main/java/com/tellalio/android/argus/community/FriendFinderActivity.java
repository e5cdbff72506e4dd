/*
 * Hosts the friend finder screen. It inflates a generic single-fragment layout and places the
 * friend finder fragment in its container. It then hides that layout's main toolbar and sets the
 * status bar colors to black and white through the project's color helper.
 */
package com.tellalio.android.argus.community;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ColorUtils;

public class FriendFinderActivity extends AppCompatActivity {

    private static final String FRAGMENT_TAG_FRIEND_FINDER = "FriendFinder";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // added only when none is found; without this check a second copy would be placed into the
        // same container.
        FriendFinderFragment fragmentFriendFinder = (FriendFinderFragment) fragmentManager
                .findFragmentByTag(FRAGMENT_TAG_FRIEND_FINDER);
        if (fragmentFriendFinder == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.activity_with_fragment_container,
                    new FriendFinderFragment(), FRAGMENT_TAG_FRIEND_FINDER);
            fragmentTransaction.commit();
        }


        // hiding of the main menu toolbar
        findViewById(R.id.main_menu_toolbar).setVisibility(View.GONE);

        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
    }

}
