/*
 * Each change of the search text starts a backend search for the trimmed text and fills the
 * adapter with the results; mLatestQuery records the newest text so answers to older searches are
 * dropped. An empty text clears the list without a request. Saving only closes the activity.
 */
package com.tellalio.android.argus.community;

import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendSearchRequest;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.List;

/**
 * Finds people by name or e-mail through the backend search; rows open the user's details.
 */
public class SearchFriendsFragment extends AbstractFriendsFragment {

    private String mLatestQuery = "";

    @Override
    public String getSearchCaption() {
        return getString(R.string.find_friends);
    }

    @Override
    public int getCheckboxVisibility() {
        return View.GONE;
    }

    @Override
    public void onSave() {
        getActivity().finish();
    }

    @Override
    protected void onNewSearch(final String search) {
        // Stored before the adapter check so a pending response always compares against the newest
        // text.
        mLatestQuery = search.trim();
        if (adapter == null) {
            return;
        }
        if (mLatestQuery.isEmpty()) {
            adapter.clear();
            return;
        }
        final String query = mLatestQuery;
        onStartDownload(getPageTitle());
        API.getInstance().asyncCallRequest(new FriendSearchRequest(query), new API.OnAPIAsyncResponse<List<UserPointer>>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<List<UserPointer>> request, List<UserPointer> response) {
                // A response for a text that has since changed is ignored; if the text is now
                // empty, the download is still marked done with zero results.
                if (adapter == null || !query.equals(mLatestQuery)) {
                    if (mLatestQuery.isEmpty()) {
                        onDataDownloadedSuccess(getPageTitle(), 0);
                    }
                    return;
                }
                adapter.clear();
                adapter.addAll(response);
                onDataDownloadedSuccess(getPageTitle(), response.size());
            }

            @Override
            public void onAPIRequestFailure(APIRequest<List<UserPointer>> request, APIException exception) {
                // Failures end the download state with zero results; the error is shown only while
                // the list view exists.
                onDataDownloadedSuccess(getPageTitle(), 0);
                if (listView != null) {
                    ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, exception, null);
                }
            }
        });
    }

    @Override
    protected boolean showKeyboardOnStart() {
        return true;
    }
}
