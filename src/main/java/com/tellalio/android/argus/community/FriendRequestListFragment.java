/*
 * Page listing friend requests fetched with FriendRequestGet. onAttach keeps the host as the
 * download listener if it implements OnDataDownloaded, and each onStart reports the start and
 * sends the request asynchronously. On success it builds an adapter on a copy of the response and
 * reports the count under NAME, once directly and again whenever the adapter's data changes. On
 * failure it logs and hands the error to ExceptionHandlerResolver.
 */
package com.tellalio.android.argus.community;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FriendRequestResponse;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendRequestGet;
import com.tellalio.android.argus.community.friendrequestresponse.FriendRequestResponseAdapter;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestListFragment extends TitledFragment{

    /**
     * Path string passed to the listener; FriendsAndFollowersActivity matches it, ignoring case,
     * to tab index 1.
     */
    public static final String NAME = "Requests";
    private static final String LOG_TAG = FriendRequestListFragment.class.getSimpleName();
    /**
     * Shown until the host replaces it through setPageTitle with the count label.
     */
    private CharSequence pageTitle = "Pending Requests";
    private UserPointerListFragment.OnDataDownloaded listener;
    private FriendRequestResponseAdapter adapter;
    private ListView listView;
    private TintDrawableHelper mTintDrawableHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_request_list, container, false);

        listView = (ListView) view.findViewById(R.id.fragment_friend_request_listview);


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listener != null) {
            listener.onStartDownload(NAME);
        }

        // Sent on every onStart, so returning to the page fetches again and replaces the adapter.
        API.getInstance().asyncCallRequest(new FriendRequestGet(), new API.OnAPIAsyncResponse<List<FriendRequestResponse>>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<List<FriendRequestResponse>> request, List<FriendRequestResponse> response) {
                // The result is dropped when the list view or either activity reference is
                // missing.
                if (listView != null && activity != null && getActivity() != null) {
                    adapter = new FriendRequestResponseAdapter(activity, new ArrayList<>(response), mTintDrawableHelper);
                    // The observer keeps the reported count current as the adapter's rows change,
                    // without waiting for another fetch.
                    adapter.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            listener.onDataDownloadedSuccess(NAME, adapter.getCount());
                        }
                    });
                    listView.setAdapter(adapter);
                    listener.onDataDownloadedSuccess(NAME, adapter.getCount());
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<List<FriendRequestResponse>> request, APIException exception) {
                Log.w(LOG_TAG, "Error occurred while trying to fetch friend requests from the API", exception);
                ExceptionHandlerResolver.resolveApiFailure(activity, request, exception , null);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosts that don't implement the interface leave the listener null, so onStart skips the
        // start report.
        if (activity instanceof UserPointerListFragment.OnDataDownloaded) {
            listener = (UserPointerListFragment.OnDataDownloaded) activity;
        }
        mTintDrawableHelper = new TintDrawableHelper(activity);
    }

    @Override
    public String getPageTitle() {
        return pageTitle.toString();
    }

    @Override
    public void setPageTitle(CharSequence pageTitle) {
        this.pageTitle = pageTitle;
    }


}
