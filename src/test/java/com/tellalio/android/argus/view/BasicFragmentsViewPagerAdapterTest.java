/*
 * Checks under Robolectric that BasicFragmentsViewPagerAdapter.getItem returns the same fragment
 * instance that the ViewPager attaches. One test asks for a page before the adapter is set and
 * laid out. The other re-creates the activity and asks for the page the FragmentManager restored.
 * The helpers build two page definitions, set the adapter on the activity's pager, and force a
 * measure, a layout and a flush of pending transactions so the pager adds its pages.
 */
package com.tellalio.android.argus.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen, the GPS tracker and the resolvers talk to their pages through getItem, before and
 * after the pager has shown them and after the activity is re-created: it must give the live page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BasicFragmentsViewPagerAdapterTest {

    /**
     * An empty page; having two separate classes lets the instanceof checks tell the pages apart.
     * Restoring after recreation needs a public static fragment class with a no-argument
     * constructor.
     */
    public static class FirstPage extends Fragment {
    }

    public static class SecondPage extends Fragment {
    }

    public static class PagerActivity extends FragmentActivity {
        ViewPager mPager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mPager = new ViewPager(this);
            // Fragments are added into a container by its view id, and a view's state is saved
            // only if it has an id, so the pager needs one that is unique in this layout.
            mPager.setId(4242);
            setContentView(mPager);
        }
    }

    /**
     * Builds a new list on each call, as a re-created activity would. The first page takes null
     * arguments and the second an empty Bundle, so both forms go through the adapter.
     */
    private static List<BasicFragmentsViewPagerAdapter.FragmentDefinition> definitions() {
        List<BasicFragmentsViewPagerAdapter.FragmentDefinition> definitions = new ArrayList<>();
        definitions.add(new BasicFragmentsViewPagerAdapter.FragmentDefinition("first", FirstPage.class, null));
        definitions.add(new BasicFragmentsViewPagerAdapter.FragmentDefinition("second", SecondPage.class, new Bundle()));
        return definitions;
    }

    private static BasicFragmentsViewPagerAdapter showPages(PagerActivity activity) {
        BasicFragmentsViewPagerAdapter adapter = new BasicFragmentsViewPagerAdapter("Main", activity.getSupportFragmentManager(), definitions());
        activity.mPager.setAdapter(adapter);
        return adapter;
    }

    /**
     * A pager that has never been measured and laid out has added no pages;
     * executePendingTransactions then commits the adapter's fragment work at once, so isAdded can
     * be checked right away.
     */
    private static void layOut(PagerActivity activity) {
        activity.mPager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        activity.mPager.layout(0, 0, 480, 800);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void pageAskedForBeforeTheFirstLayoutIsTheOneThePagerShows() {
        PagerActivity activity = Robolectric.buildActivity(PagerActivity.class).setup().get();
        BasicFragmentsViewPagerAdapter adapter = new BasicFragmentsViewPagerAdapter("Main", activity.getSupportFragmentManager(), definitions());

        Fragment early = adapter.getItem(0);
        // The page was fetched before the adapter was set, so no transaction has added it yet.
        assertFalse(early.isAdded());
        activity.mPager.setAdapter(adapter);
        layOut(activity);

        // The pager's own instantiation must reuse this early instance instead of building
        // another.
        assertTrue(early.isAdded());
        assertSame(early, adapter.getItem(0));
        // ViewPager keeps one offscreen page on each side by default, so page 1 is added next to
        // page 0.
        assertTrue(adapter.getItem(1) instanceof SecondPage);
        assertTrue(adapter.getItem(1).isAdded());
    }

    @Test
    public void afterRecreationTheRestoredPageIsReturned() {
        ActivityController<PagerActivity> controller = Robolectric.buildActivity(PagerActivity.class).setup();
        Fragment before = showPagesAndGetFirst(controller.get());

        // Recreation saves the added fragments and builds new instances from that saved state.
        controller.recreate();
        BasicFragmentsViewPagerAdapter adapter = showPages(controller.get());
        Fragment restored = adapter.getItem(0);

        assertNotSame(before, restored);
        assertTrue(restored instanceof FirstPage);
        // The page is already added before any layout, because the FragmentManager restored it and
        // did not create it fresh.
        assertTrue(restored.isAdded());
        layOut(controller.get());
        // After layout the pager must reuse the restored page rather than add a duplicate.
        assertSame(restored, adapter.getItem(0));
        assertTrue(restored.isAdded());
    }

    private static Fragment showPagesAndGetFirst(PagerActivity activity) {
        BasicFragmentsViewPagerAdapter adapter = showPages(activity);
        layOut(activity);
        return adapter.getItem(0);
    }
}
