/*
 * Keeps a stack of fragments in the fragment_woroutplan container and remembers the last pushed
 * BaseFragment so it can be found before its transaction has run. getActiveFragment prefers that
 * cached fragment and falls back to the fragment manager; pop and Back clear the cache so the next
 * lookup asks the manager. Back is offered to the active fragment first.
 */
package com.tellalio.android.argus.calories.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.R;

/**
 * Activity keeping a stack of fragments in the {@code fragment_woroutplan} container.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Set by push because commitAllowingStateLoss applies the transaction later; pushing a
     * fragment that is not a BaseFragment clears it.
     */
    private BaseFragment mCurrentFragment;

    public BaseFragment getActiveFragment() {
        if (mCurrentFragment != null) {
            return mCurrentFragment;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_woroutplan);
        return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    /** Replaces the shown fragment; with addToBackStack the replaced one comes back on pop(). */
    public void push(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_woroutplan, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
        mCurrentFragment = fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    }

    /** Clears the back stack and shows the fragment as the root. */
    public void push(Fragment fragment) {
        // POP_BACK_STACK_INCLUSIVE with a null name pops every back-stack entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        push(fragment, false);
    }

    public void pop() {
        getSupportFragmentManager().popBackStack();
        mCurrentFragment = null;
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = getActiveFragment();
        // A null fragment or a true return lets the activity handle Back and drops the cached
        // fragment.
        if (fragment == null || fragment.onBackPressed()) {
            mCurrentFragment = null;
            super.onBackPressed();
        }
    }
}
