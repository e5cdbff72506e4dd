/*
 * Hosts a single friends fragment. start launches this activity for a result from a fragment,
 * carrying the tagged users. onCreate either reuses the fragment already registered under
 * AbstractFriendsFragment.TAG or picks one from the intent extras.
 */
package com.tellalio.android.argus.community;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;

import java.util.ArrayList;

public class FriendsActivity extends AppCompatActivity{

    public static final String TAGGED_USERS_KEY = "TAGGED_USERS_KEY";
    public static final int FRIEND_FINDER_REQUEST_CODE = 1234;

    /**
     * Does nothing unless the fragment is attached and its activity is not finishing. The result
     * comes back to that fragment with FRIEND_FINDER_REQUEST_CODE.
     */
    public static void start(Fragment fragment, ArrayList<UserPointer> taggedUsers) {
        if (!ContextUtils.isAttachedToNotFinishing(fragment)) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), FriendsActivity.class);
        intent.putParcelableArrayListExtra(TAGGED_USERS_KEY, taggedUsers);
        fragment.startActivityForResult(intent, FRIEND_FINDER_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();

        AbstractFriendsFragment fragment = (AbstractFriendsFragment) fragmentManager.findFragmentByTag(AbstractFriendsFragment.TAG);

        // On recreation the fragment manager already holds the retained fragment under the tag, so
        // a new one is only added on first creation.
        if (fragment == null) {
            fragment = getFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.activity_with_fragment_container, fragment, AbstractFriendsFragment.TAG)
                    .commit();
        }

        // The activity's own toolbar is hidden because the fragment's layout carries its own.
        findViewById(R.id.main_menu_toolbar).setVisibility(View.GONE);

        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
    }

    private AbstractFriendsFragment getFragment(){
        AbstractFriendsFragment fragment;
        // No list extra selects search; any list, even an empty one, selects multiple selection
        // with those users. For example, the add-friend button in FriendsAndFollowersActivity
        // sends no extra and gets search.
        if(getIntent() == null || getIntent().getParcelableArrayListExtra(TAGGED_USERS_KEY) == null){
            fragment = new SearchFriendsFragment();
        }
        else{
            ArrayList<UserPointer> taggedUsers = getIntent().getParcelableArrayListExtra(TAGGED_USERS_KEY);
            fragment = MultipleFriendsSelectionFragment.create(taggedUsers);
        }
        return fragment;
    }


}
