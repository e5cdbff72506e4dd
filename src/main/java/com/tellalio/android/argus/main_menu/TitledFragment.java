package com.tellalio.android.argus.main_menu;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * A pager page that carries its own title and keeps its host activity in {@link #activity} while attached.
 */
public abstract class TitledFragment extends Fragment {

    protected AppCompatActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    public abstract CharSequence getPageTitle();

    public abstract void setPageTitle(CharSequence pageTitle);
}
