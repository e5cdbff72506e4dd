/*
 * Shows friends, requests, following and followers as four ViewPager pages under a sliding tab
 * strip. The activity is the pages' OnDataDownloaded listener. Each reported count is mapped from
 * its path to a tab index and turned into a "count caption" label. That label is stored as the
 * page's title and written straight into the tab's text view. The toolbar's back button finishes
 * the activity, and its add-friend button opens FriendsActivity with no extras.
 */
package com.tellalio.android.argus.community;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.TitledViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FriendsAndFollowersActivity extends AppCompatActivity implements UserPointerListFragment.OnDataDownloaded {

    private static final String LOG_TAG = FriendsAndFollowersActivity.class.getSimpleName();
    /**
     * Kept so onDataDownloadedSuccess can update page titles by index.
     */
    List<TitledFragment> fragments;
    TitledViewPagerAdapter titledViewPagerAdapter;

    private PagerSlidingTabStrip mViewPagerTabView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends_and_followers);
        initViewPagerAndSlidingTabLayout();

        TextView textView =  (TextView) findViewById(R.id.activity_friends_and_followers_toolbar_text_view);
        textView.setText("Friends & Followers");

        // Add friend's button:
        CenteredCustomFontView addFriendButton =  (CenteredCustomFontView) findViewById(R.id.main_menu_toolbar_notification);
        addFriendButton.setText(MaterialDesignIconMap.getInstance().get("account-plus"));
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                Intent launchAddFriendActivity = new Intent(context, FriendsActivity.class);
                context.startActivity(launchAddFriendActivity);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_menu_toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
        ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(this, R.color.newsfeed_clickable_string));
    }

    private void initViewPagerAndSlidingTabLayout() {
        fragments = getFragments();

        ViewPager mViewPager = (ViewPager) findViewById(R.id.activity_friends_and_followers_view_pager);
        // A limit equal to the page count keeps all four pages alive at once, so their counts can
        // fill in without each tab being visited.
        mViewPager.setOffscreenPageLimit(fragments.size());
        titledViewPagerAdapter = new TitledViewPagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(titledViewPagerAdapter);

        mViewPagerTabView = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mViewPagerTabView.setViewPager(mViewPager);
        mViewPagerTabView.setTextColor(ContextCompat.getColor(this, R.color.friends_and_followers_text_header_color));
    }

    private List<TitledFragment> getFragments() {
        // Order matters: onDataDownloadedSuccess hard-codes friends at 0, requests at 1, following
        // at 2 and followers at 3.
        ArrayList<TitledFragment> fragments = new ArrayList<>();
        fragments.add(UserPointerListFragment.createForCurrentUser("friends", "Pending Friends"));
        fragments.add(new FriendRequestListFragment());
        fragments.add(UserPointerListFragment.createForCurrentUser("following", "Pending Following"));
        fragments.add(UserPointerListFragment.createForCurrentUser("followers", "Pending Followers"));
        return fragments;
    }

    /**
     * Nothing to do when a page starts loading; only finished counts change the tabs.
     */
    @Override
    public void onStartDownload(String path) {

    }


    @Override
    public void onDataDownloadedSuccess(String path, int itemCount) {
        // The path picks the index and caption, ignoring case. For example, "Requests" with 3
        // items gives index 1 and the label "3 Requests".
        int index = -1;
        String caption = "";
        if ("friends".equalsIgnoreCase(path)) {
            index = 0;
            caption = "friends";
        }
        if (FriendRequestListFragment.NAME.equalsIgnoreCase(path)) {
            index = 1;
            caption = FriendRequestListFragment.NAME;
        }
        if ("following".equalsIgnoreCase(path)) {
            index = 2;
            caption = "following";
        }
        if ("followers".equalsIgnoreCase(path)) {
            index = 3;
            caption = "followers";
        }

        CharSequence titleText = createSpannable(caption, itemCount);
        // Storing the title in the fragment keeps it for later getPageTitle calls, while
        // updateTabText changes the tab that is already drawn.
        fragments.get(index).setPageTitle(titleText);

        updateTabText(index, titleText);
    }

    /**
     * Reaches into the tab strip's views, expecting its first child to hold one child per tab. The
     * method returns quietly when that layout or the TextView at pageIndex is missing.
     */
    private void updateTabText(int pageIndex, CharSequence titleText) {
        if (mViewPagerTabView.getChildCount() == 0) {
            return;
        }

        if (!(mViewPagerTabView.getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) mViewPagerTabView.getChildAt(0);
        if (viewGroup.getChildCount() < pageIndex) {
            return;
        }

        View child = viewGroup.getChildAt(pageIndex);
        if (!(child instanceof TextView)) {
            return;
        }

        final TextView textViewTab = (TextView) child;
        textViewTab.setText(titleText);
    }

    /**
     * Count and caption get the same gray span and are joined with a space; for example, 12 and
     * "followers" become "12 followers".
     */
    private CharSequence createSpannable(String title, int itemCount) {
        CharSequence countSpan = new SpannableString(String.valueOf(itemCount));
        ((SpannableString)countSpan).setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.user_details_gray)), 0, countSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        CharSequence titleSpan = new SpannableString(title);
        ((SpannableString)titleSpan).setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.user_details_gray)), 0, titleSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(countSpan, " ", titleSpan);
    }

}
