/*
 * Swaps fragments in one container and tracks which BaseFragment sits on top. The two-argument
 * push adds to the back stack, while the one-argument push first clears the whole stack so the new
 * fragment becomes the root. When isBack is set, back and home-up presses ask the tracked fragment
 * whether to leave, and if it agrees, popAndSync goes back and re-reads the top fragment.
 * isInForeground is static, shared by every instance, set in onResume and cleared in onPause.
 */
package com.tellalio.android.argus.workoutplan.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tellalio.android.argus.R;

/**
 * Helps keep fragment activity stack.
 */
public class BaseFragmentActivity extends AppCompatActivity {
    public BaseFragment currentFragment;
    /**
     * When false, back presses skip the fragment check and home-up is passed straight to the
     * default handling.
     */
    public Boolean isBack=false;
    public static boolean isInForeground=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isBack) {
           if(getActiveFragment()!=null)
           {

               boolean back=getActiveFragment().onBackPressed();
               if (back){
                   popAndSync();
               }
           }
           else {
               onBackPressed();
           }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if(isBack) {
            if(getActiveFragment()!=null) {
               // The fragment returns true to allow leaving; false keeps it on screen and consumes
               // the press.
               boolean back=getActiveFragment().onBackPressed();
                if (back)
                popAndSync();
            }
            else {
                super.onBackPressed();
            }

        }
        else
        {
            super.onBackPressed();
        }
    }
    public void push(Fragment newFragment,boolean animated){
        FragmentTransaction ft= getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_woroutplan,newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        // Allowing state loss lets the swap run even after state is saved, but it can be dropped
        // if the activity is recreated.
        ft.commitAllowingStateLoss();
        if(newFragment instanceof BaseFragment){
            currentFragment=(BaseFragment) newFragment;
        }
    }
    public void push(Fragment newFragment){

        // A null name with the inclusive flag pops every entry, so the next back press leaves the
        // activity.
        getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction ft= getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_woroutplan,newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        ft.commitAllowingStateLoss();
        if(newFragment instanceof BaseFragment){
            currentFragment=(BaseFragment) newFragment;
        }
    }
    /**
     * Unlike popAndSync, this leaves currentFragment unchanged.
     */
    public void pop(){
        getSupportFragmentManager().popBackStack();
    }

    protected void onResume(){
        super.onResume();
        isInForeground=true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onPause() {

        super.onPause();
        isInForeground=false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    public BaseFragment getActiveFragment(){
        return this.currentFragment;
    }
    private void popAndSync(){
        // The pop must come before the lookup; currentFragment becomes null when the container
        // holds no BaseFragment, so later presses take the default path.
        super.onBackPressed();
        Fragment top=getSupportFragmentManager().findFragmentById(R.id.fragment_woroutplan);
        currentFragment=(top instanceof BaseFragment) ? (BaseFragment) top : null;
    }



}
