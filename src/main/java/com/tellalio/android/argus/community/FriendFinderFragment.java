/*
 * Runs a live friend search. Each edit of the toolbar search field is debounced through a
 * main-thread handler, and one reused runnable then sends a friend search request with the latest
 * text. On success it replaces the list contents and refreshes the adapter. A fixed header row
 * opens an email friend-request deep link. The retained instance keeps its data across recreation,
 * while view fields are nulled in onDestroyView and checked by the callbacks before they touch the
 * screen.
 */
package com.tellalio.android.argus.community;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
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
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendSearchRequest;
import com.tellalio.android.argus.community.twoline.UserPointerTwoLineListAdapter;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for friend finding.
 */
public class FriendFinderFragment extends TitledFragment implements
        UserPointerListFragment.OnDataDownloaded {

    /**
     * Milliseconds of typing pause before a search is sent: typing "ann" with less than a second
     * between keys issues one request, for "ann", one second after the last key.
     */
    private static final int SEARCH_DELAY = 1000;
    private UserPointerTwoLineListAdapter adapter;
    /**
     * Recreated in onViewCreated together with a new adapter; each successful search clears and
     * refills it in place and then notifies that adapter.
     */
    private ArrayList<UserPointerInterface> userPointerInterfaces;
    private ListView listView;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private SearchView searchView;
    private TextView textView;
    /**
     * Bound to the main looper, so queued searches start on the UI thread and may update views
     * directly.
     */
    private Handler handler;

    /**
     * Runnable reused for every search query; a pending search is replaced
     * by the newest query.
     */
    private MessageRunnable messageRunnable = new MessageRunnable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, including the handler, runnable and result list, across activity
        // recreation; only the views are rebuilt, through onCreateView and onViewCreated.
        setRetainInstance(true);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_friend_finder,
                container, false);
        listView = (ListView) fragmentLayout
                .findViewById(R.id.fragment_friend_finder_listview);
        // add to list email icon
        ViewGroup headerLayout = (ViewGroup) inflater.inflate(
                R.layout.friend_finder_header, listView, false);
        ImageView imageView = (ImageView) headerLayout
                .findViewById(R.id.friend_finder_header_icon);
        if (imageView != null) {
            Drawable drawable = ResourcesCompat.getDrawable(inflater.getContext().getResources(),
                    R.drawable.icon_email_mask, inflater.getContext().getTheme());
            if (drawable != null) {
                // SRC_IN keeps the icon's shape and paints every visible pixel in the fixed ARGB
                // color.
                drawable.setColorFilter(0xFF9FA3AF, PorterDuff.Mode.SRC_IN);
            }
            imageView.setImageDrawable(drawable);
        }
        // add click listener
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseDeepLinkActivity.launchDeepLinkActivity(getActivity(),
                        DeepLinkUtils.URI_EMAIL_FRIEND_REQUEST);
            }
        });
        // Added as non-selectable, so taps are handled by the header's own click listener; as a
        // header it also occupies list position 0 ahead of the results.
        listView.addHeaderView(headerLayout, null, false);
        textView = (TextView) fragmentLayout.findViewById(R.id.activity_with_fragment_toolbar_textview);
        progressBar = (ProgressBar) fragmentLayout.
                findViewById(R.id.activity_with_fragment_progressbar);
        toolbar = (Toolbar) fragmentLayout.findViewById(R.id.main_menu_toolbar);
        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // coloring progress bar
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().
                        getColor(R.color.newsfeed_clickable_string),
                PorterDuff.Mode.SRC_ATOP);
        progressBar.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish activity
                getActivity().finish();
            }
        });

        textView.setText("Find friends");
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open searchview
                openSearchView();
            }
        });

        toolbar.inflateMenu(R.menu.search_friend_menu);
        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning false leaves every menu item click, including the search item,
                        // to default handling.
                        return false;
                    }
                });
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Find people");
        searchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false lets SearchView apply its default submit behavior;
                        // searches are started only by text changes.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // use handler for search on every input
                        handler.removeCallbacksAndMessages(null);
                        messageRunnable.setMessage(String.valueOf(newText));
                        handler.postDelayed(messageRunnable, SEARCH_DELAY);
                        return false;
                    }
                });
        // Expands the search field at once so the user can type without first tapping the search
        // icon.
        openSearchView();
        ColorUtils.setToolbarTextAndIconColors(toolbar,
                getResources().getColor(R.color.newsfeed_clickable_string));
        userPointerInterfaces = new ArrayList<>();
        // The adapter is created only while the views and host activity exist; the success
        // callback repeats the same three checks before it uses the adapter.
        if (listView != null && activity != null && getActivity() != null) {
            adapter = new UserPointerTwoLineListAdapter(activity,
                    userPointerInterfaces, 0xFFFFFFFF,
                    "Tap to see details",
                    0xFF7F8A8F);
            listView.setAdapter(adapter);
            // Hides the progress bar for the fresh, empty result list.
            onDataDownloadedSuccess(getPageTitle(), 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // releasing of the views for GC
        listView = null;
        adapter = null;
        progressBar = null;
        toolbar = null;
        searchView = null;
        textView = null;
    }

    /**
     * Open searchview.
     */
    private void openSearchView() {
        if (searchView != null) {
            // setIconified(false) expands the search view; nothing happens before the views are
            // created or after onDestroyView has cleared them.
            searchView.setIconified(false);
        }
    }

    @Override
    public String getPageTitle() {
        return "";
    }

    @Override
    public void setPageTitle(CharSequence title) {

    }

    @Override
    public void onDataDownloadedSuccess(String tag, int size) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartDownload(String tag) {
        // A queued search can still fire after onDestroyView, so both progress methods check for
        // the released view first.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Message runnable, that starts search request.
     */
    private class MessageRunnable implements Runnable {

        /**
         * Overwritten on every text change and read only when run fires, so the request always
         * carries the newest query.
         */
        private String message = "";

        /**
         * Set message from searchview.
         *
         * @param message search query
         */
        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            FriendFinderFragment.this.onStartDownload(getPageTitle());
            // Sends the stored query as a friend search; the callbacks below decide whether the
            // result reaches the screen.
            API.getInstance().asyncCallRequest(
                    new FriendSearchRequest(message),
                    new API.OnAPIAsyncResponse<List<UserPointer>>() {
                        @Override
                        public void onAPIRequestSuccess(
                                APIRequest<List<UserPointer>> request,
                                List<UserPointer> response) {
                            if (listView != null && activity != null && getActivity() != null) {
                                // Replaces the whole list with the response rather than appending
                                // to it, then notifies the adapter and hides the progress bar; all
                                // of this is skipped if the views or activity are gone.
                                FriendFinderFragment.this
                                        .userPointerInterfaces.clear();
                                FriendFinderFragment.this
                                        .userPointerInterfaces.addAll(response);
                                adapter.notifyDataSetChanged();
                                FriendFinderFragment.this
                                        .onDataDownloadedSuccess(
                                                getPageTitle(), response.size());
                            }
                        }

                        @Override
                        public void onAPIRequestFailure(
                                APIRequest<List<UserPointer>> request,
                                APIException exception) {
                            Log.w(FriendFinderFragment.class.getSimpleName(),
                                    exception.getLocalizedMessage(), exception);
                            // Every failure is logged, but the user-facing error handling runs
                            // only while the views still exist.
                            if (listView != null) {
                                ExceptionHandlerResolver.resolveApiFailure(
                                        activity, request, exception, null);
                            }
                        }
                    });
        }
    }
}
