/*
 * Shows a two-page swipeable screen inside a ViewPager, with a food-items page and a recipe page
 * built as child fragments. A tab strip is bound to the pager, and the toolbar is tinted with the
 * calories colour. On each resume, after a short delay, the pager switches to the recipe page
 * unless the activity is finishing. Save requests from the host go to the fragment for the page
 * now shown, when that fragment can save.
 */
package com.tellalio.android.argus.calories.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.argus.view.ViewPagerTabView;

import java.util.ArrayList;

public class RecipesItemFragment extends BaseFragment implements OnSaveListener {

    private static final String LOG_TAG = RecipesItemFragment.class.getSimpleName();

    /**
     * Delay in milliseconds before onResume moves the pager. It is static but not final, so it is
     * shared by all instances.
     */
    private static int DELAY = 500;

    ViewPager mViewPager;

    ViewPagerTabView mViewPagerTabView;
    FillingView mToolbar;

    private BasicFragmentsViewPagerAdapter mUserActivityResolverFragmentPager;

    public static RecipesItemFragment newInstance() {
        RecipesItemFragment recipesItemFragment = new RecipesItemFragment();
        return recipesItemFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null root, so the layout_* attributes on the layout's root view are not
        // applied against the container.
        View view = inflater.inflate(R.layout.fragment_add_recipe_items, null);
        mToolbar = (FillingView) view.findViewById(R.id.main_menu_toolbars);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        mViewPagerTabView = (ViewPagerTabView) view.findViewById(R.id.view_pager_tab_view);
        // Pages are hosted by the child fragment manager. Their positions follow the list order: 0
        // is food items and 1 is the recipe page.
        mUserActivityResolverFragmentPager = new BasicFragmentsViewPagerAdapter(LOG_TAG, getChildFragmentManager(), getFragmentsDefinitions());
        mViewPager.setAdapter(mUserActivityResolverFragmentPager);
        mViewPagerTabView.setViewPager(mViewPager);
        // Every callback is empty, so this listener reacts to no page change.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mToolbar.setBackgroundColor(ContextCompat.getColor(getParent(), R.color.calories_color));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting through the pager runs the switch on the UI thread 500 ms after resume. The
        // isNotFinishing check skips it if the activity began to close during that wait.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ContextUtils.isNotFinishing(getActivity())) {
                    Log.i(LOG_TAG, "onREsume : current pager position : " + mViewPager.getCurrentItem());
                    // Position 1 is the recipe page, given the order in getFragmentsDefinitions.
                    // Because this runs on every resume, any page the user picked earlier is
                    // replaced.
                    mViewPager.setCurrentItem(1);
                }
            }
        }, DELAY);
    }

    private BasicFragmentsViewPagerAdapter.FragmentDefinition newFoodItemsFragmentDefinition() {
        Bundle arguments = new Bundle();
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(getString(R.string.food_item),
                CaloriesFoodItemsFragment.class, arguments);
    }

    private BasicFragmentsViewPagerAdapter.FragmentDefinition newRecipeFragmentDefinition() {
        Bundle arguments = new Bundle();
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(getString(R.string.recipe),
                CaloriesRecipeFragment.class, arguments);
    }

    /**
     * The order of the adds fixes tab and page positions. onResume hard-codes position 1, so
     * reordering these changes which page it opens.
     */
    private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions() {
        ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> fragments = new ArrayList<>();
        fragments.add(newFoodItemsFragmentDefinition());
        fragments.add(newRecipeFragmentDefinition());
        return fragments;
    }

    @Override
    public void save(TextView save, ProgressBar progressBar) {
        // Whatever fragment the adapter returns for the current position is used. If it does not
        // implement OnSaveListener, the save request is silently dropped.
        Fragment frag = mUserActivityResolverFragmentPager.getItem(mViewPager.getCurrentItem());
        if(frag instanceof OnSaveListener){
            ((OnSaveListener)frag).save(save, progressBar);
        }

    }
}
