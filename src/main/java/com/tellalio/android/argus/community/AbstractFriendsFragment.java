/*
 * Base screen for finding and picking friends. It inflates a list with a non-selectable header row
 * that opens the email friend-request deep link, and a toolbar holding back navigation, a search
 * action view and an accept button. Each change of the search text goes to the subclass through
 * onNewSearch, and the accept button calls onSave. Subclasses also decide the search hint, whether
 * rows show checkboxes (which also decides whether the accept button shows) and whether search
 * opens at once. View references are set in onCreateView, wired in onViewCreated and nulled in
 * onDestroyView, which is why the download callbacks check the progress bar for null.
 */
package com.tellalio.android.argus.community;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.community.twoline.UserPointerTwoLineListAdapter;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.ColorUtils;

public abstract class AbstractFriendsFragment extends TitledFragment implements UserPointerListFragment.OnDataDownloaded {

    public static final String TAG = AbstractFriendsFragment.class.getSimpleName();

    /**
     * Shared with subclasses. The adapter is built in onViewCreated, so both are null before the
     * view exists and again after onDestroyView.
     */
    protected ListView listView;
    protected UserPointerTwoLineListAdapter adapter;

    private SearchView searchView;
    private TextView textView;
    private ProgressBar progressBar;
    private Toolbar toolbar;


    private View acceptButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so onDestroyView drops the view references
        // to avoid holding the old view tree.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_friend_finder, container, false);
        listView = (ListView) fragment.findViewById(R.id.fragment_friend_finder_listview);

        // Inflated against the list so it gets the right layout parameters, but not attached to
        // it; addHeaderView below attaches it.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.friend_finder_header, listView, false);

        ImageView imageView = (ImageView) header.findViewById(R.id.friend_finder_header_icon);
        if(imageView!= null) {
            // The mask drawable is tinted with SRC_IN so only the drawable's own pixels take the
            // fixed color. getDrawable can return null, hence the check before filtering.
            Drawable drawable = ResourcesCompat.getDrawable(inflater.getContext().getResources(),
                                                        R.drawable.icon_email_mask,
                                                        inflater.getContext().getTheme());
            if(drawable != null)
                drawable.setColorFilter(0xFF9FA3AF, PorterDuff.Mode.SRC_IN);
            imageView.setImageDrawable(drawable);
        }
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFriendRequest();
            }
        });

        // Passing false makes the header unselectable. As a header it takes list position 0, so
        // row positions reported by the list are one ahead of adapter positions.
        listView.addHeaderView(header, null, false);


        textView = (TextView) fragment.findViewById(R.id.activity_with_fragment_toolbar_textview);
        progressBar = (ProgressBar) fragment.findViewById(R.id.activity_with_fragment_progressbar);
        toolbar = (Toolbar) fragment.findViewById(R.id.main_menu_toolbar);
        acceptButton = fragment.findViewById(R.id.accept_button);

        return fragment;
    }

    private void sendFriendRequest(){
        ParseDeepLinkActivity.launchDeepLinkActivity(getActivity(), DeepLinkUtils.URI_EMAIL_FRIEND_REQUEST);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner is tinted with the same color as the toolbar, then hidden until
        // onStartDownload shows it.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.newsfeed_clickable_string), PorterDuff.Mode.SRC_ATOP);
        progressBar.setVisibility(View.GONE);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        textView.setText(getString(R.string.find_friends));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSearchView();
            }
        });

        toolbar.inflateMenu(R.menu.search_friend_menu);
        // Returning false leaves every menu click unconsumed, so the search item keeps its own
        // handling.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });

        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getSearchCaption());

        // Every keystroke reaches onNewSearch, including clearing the box to an empty string.
        // Submit returns false so SearchView keeps its default submit behavior.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String searchQuery) {
                onNewSearch(searchQuery);
                return false;
            }
        });


        ColorUtils.setToolbarTextAndIconColors(toolbar, ContextCompat.getColor(getActivity(), R.color.newsfeed_clickable_string));

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });

        // Only VISIBLE shows the button; INVISIBLE and GONE from the subclass both collapse it,
        // while the adapter below gets the raw value.
        acceptButton.setVisibility(getCheckboxVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        // The adapter is only built when the list and both activity references exist. The call
        // after it reports zero items under the base title, which here only hides the progress
        // bar.
        if (listView != null && activity != null && getActivity() != null) {
            ColorStateList titleTextColor = ColorStateList.valueOf(0xFFFFFFFF);
            ColorStateList descriptionTextColor = ColorStateList.valueOf(0xFF7F8A8F);
            adapter = new UserPointerTwoLineListAdapter(activity, titleTextColor, getString(R.string.tap_to_see_details), descriptionTextColor, getCheckboxVisibility());
            listView.setAdapter(adapter);
            onDataDownloadedSuccess(getPageTitle(), 0);
        }
        // Has to come after the search view is set up above, because openSearchView does nothing
        // while searchView is null.
        if(showKeyboardOnStart()){
            openSearchView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
        adapter = null;
        searchView = null;
        textView = null;
        progressBar = null;
        toolbar = null;
        acceptButton = null;
    }

    /**
     * setIconified(false) expands the search view and gives it focus, which brings up the
     * keyboard. The null check covers clicks after onDestroyView.
     */
    private void openSearchView(){
        if(searchView != null){
            searchView.setIconified(false);
        }
    }

    public abstract String getSearchCaption();

    public abstract int getCheckboxVisibility();

    public abstract void onSave();

    protected abstract void onNewSearch(String search);

    protected abstract boolean showKeyboardOnStart();

    /**
     * The base title is empty and setPageTitle ignores its argument, so the title never changes in
     * this class.
     */
    @Override
    public String getPageTitle() {
        return "";
    }

    @Override
    public void setPageTitle(CharSequence pageTitle) {

    }

    /**
     * Both download callbacks only toggle the spinner and ignore path and count; they do nothing
     * once onDestroyView has cleared the bar.
     */
    @Override
    public void onDataDownloadedSuccess(String path, int itemCount) {
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStartDownload(String path) {
        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }


}
