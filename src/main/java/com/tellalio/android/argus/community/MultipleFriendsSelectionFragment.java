/*
 * Merges the users passed in as already tagged with the friends list fetched from the API into one
 * id-keyed map, then fills the adapter with those whose name contains the search text. Checked ids
 * live in the adapter's set; the fragment keeps a reference to it so the selection survives the
 * view being recreated. Saving maps the checked ids back to users and returns them as the calling
 * activity's result.
 */
package com.tellalio.android.argus.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendsFlatRequest;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Picks friends to tag: lists the user's friends (filtered by the search text) with checkboxes and
 * returns the checked ones under {@link FriendsActivity#TAGGED_USERS_KEY}.
 */
public class MultipleFriendsSelectionFragment extends AbstractFriendsFragment {

    /**
     * Keyed by pointer id in insertion order, so tagged users come first and a later download
     * cannot add duplicates of them.
     */
    private final Map<String, UserPointer> mUsers = new LinkedHashMap<>();
    /**
     * Trimmed, lower-cased search text; empty matches every user.
     */
    private String mQuery = "";
    /**
     * Null until the first view is created; afterwards it holds the previous adapter's checked
     * ids, copied into the new adapter.
     */
    private Set<String> mCheckedIds;

    public static MultipleFriendsSelectionFragment create(ArrayList<UserPointer> taggedUsers) {
        MultipleFriendsSelectionFragment fragment = new MultipleFriendsSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(FriendsActivity.TAGGED_USERS_KEY, taggedUsers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an adapter there is nothing to fill, so no download starts either.
        if (adapter == null) {
            return;
        }
        // On first creation the map and checks are seeded from the arguments given to create;
        // later creations copy the earlier checks instead, so the arguments don't undo the user's
        // changes.
        if (mCheckedIds == null) {
            ArrayList<UserPointer> tagged = getArguments().getParcelableArrayList(FriendsActivity.TAGGED_USERS_KEY);
            for (UserPointer user : tagged) {
                mUsers.put(user.getPointerId(), user);
                adapter.getCheckedIds().add(user.getPointerId());
            }
        } else {
            adapter.getCheckedIds().addAll(mCheckedIds);
        }
        mCheckedIds = adapter.getCheckedIds();
        showMatching();
        onStartDownload(getPageTitle());
        API.getInstance().asyncCallRequest(new FriendsFlatRequest(null), new API.OnAPIAsyncResponse<List<UserPointer>>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<List<UserPointer>> request, List<UserPointer> response) {
                for (UserPointer user : response) {
                    // Users already in the map keep their entry, so tagged users keep the objects
                    // passed in.
                    if (!mUsers.containsKey(user.getPointerId())) {
                        mUsers.put(user.getPointerId(), user);
                    }
                }
                onDataDownloadedSuccess(getPageTitle(), response.size());
                showMatching();
            }

            @Override
            public void onAPIRequestFailure(APIRequest<List<UserPointer>> request, APIException exception) {
                // A failure ends the download state with zero rows; the error is shown only while
                // the list view exists.
                onDataDownloadedSuccess(getPageTitle(), 0);
                if (listView != null) {
                    ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, exception, null);
                }
            }
        });
    }

    private void showMatching() {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        for (UserPointer user : mUsers.values()) {
            String name = user.getPointerName();
            // Names are lower-cased in the default locale, as mQuery is; a user without a name
            // shows only when there is no query.
            if (mQuery.isEmpty() || (name != null && name.toLowerCase(Locale.getDefault()).contains(mQuery))) {
                adapter.add(user);
            }
        }
    }

    @Override
    public String getSearchCaption() {
        return getString(R.string.find_friends);
    }

    @Override
    public int getCheckboxVisibility() {
        return View.VISIBLE;
    }

    @Override
    public void onSave() {
        ArrayList<UserPointer> selected = new ArrayList<>();
        // Runs in checking order; ids without a user in the map are skipped.
        for (String id : adapter.getCheckedIds()) {
            if (mUsers.containsKey(id)) {
                selected.add(mUsers.get(id));
            }
        }
        getActivity().setResult(Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(FriendsActivity.TAGGED_USERS_KEY, selected));
        getActivity().finish();
    }

    @Override
    protected void onNewSearch(String search) {
        // For example "  Ann " becomes "ann", which matches "Joanne".
        mQuery = search.trim().toLowerCase(Locale.getDefault());
        showMatching();
    }

    @Override
    protected boolean showKeyboardOnStart() {
        return false;
    }
}
