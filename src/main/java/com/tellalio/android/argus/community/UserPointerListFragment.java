/*
 * Loads and shows a list of users for one of three request types, followers, following or friends,
 * for an optional user id. create stores the type, id and title in the fragment arguments, and
 * onCreate reads them back. Each onStart maps the type to an API request and issues it
 * asynchronously with this fragment as the callback. On success the list view gets a one-line
 * adapter and a host that implements OnDataDownloaded is told the count. On failure the error is
 * logged and handed to a resolver together with a runnable that repeats the request.
 */
package com.tellalio.android.argus.community;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.AbstractAPIRequest;
import com.tellalio.android.argus.api.request.FollowersRequest;
import com.tellalio.android.argus.api.request.FollowingRequest;
import com.tellalio.android.argus.api.request.FriendsFlatRequest;
import com.tellalio.android.argus.community.oneline.UserPointerOneLineListAdapter;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.ArrayList;
import java.util.List;

public class UserPointerListFragment extends TitledFragment implements API.OnAPIAsyncResponseWeak<List<UserPointer>>
{
  public static final String REQUEST_TYPE_KEY   = "REQUEST_TYPE_KEY";
  public static final String USER_ID_KEY        = "USER_ID_KEY";
  public static final String FRAGMENT_TITLE     = "FRAGMENT_TITLE";

  private ListView listView;
  private String requestType;
  private String userId;
  private CharSequence pageTitle = "Pending request";
  private OnDataDownloaded listener;

  /**
   * Same as create with a null user id, which is then passed on unchanged to the request.
   */
  public static UserPointerListFragment createForCurrentUser(final String requestType, final CharSequence fragmentTitle)
  {

    return create(requestType, null, fragmentTitle);
  }

  public static UserPointerListFragment create(final String requestType, final String userID, final CharSequence fragmentTitle)
  {
    Bundle args = new Bundle();
    args.putString(REQUEST_TYPE_KEY, requestType);
    args.putString(USER_ID_KEY, userID);
    args.putCharSequence(FRAGMENT_TITLE, fragmentTitle);

    UserPointerListFragment fragment = new UserPointerListFragment();
    // The title is set on the instance as well as in the arguments, because onCreate reads it back
    // from the arguments only when restoring from saved state.
    fragment.setPageTitle(fragmentTitle);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    if(activity instanceof OnDataDownloaded)
    {
      listener = (OnDataDownloaded) activity;
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    if (listener != null)
    {
      // The host is told first so it can show progress before the call goes out. listener is null
      // when the host does not implement the interface.
      listener.onStartDownload(requestType);
    }
    // Runs on every start, so returning to the screen fetches the list again.
    API.getInstance().asyncCallRequest(getCorrectRequest(requestType, userId), this);
  }

  /**
   * Builds a fresh request from the current type and id each time it runs, so running it repeats
   * the original call. It is passed to the failure resolver with the error.
   */
  Runnable mRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      API.getInstance().asyncCallRequest(getCorrectRequest(requestType, userId), UserPointerListFragment.this);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Keeps this instance across configuration changes, so the fields parsed here carry over.
    setRetainInstance(true);

    userId = getArguments().getString(USER_ID_KEY, null);
    requestType = getArguments().getString(REQUEST_TYPE_KEY);
    if (savedInstanceState != null && getArguments().containsKey(FRAGMENT_TITLE))
    {
      pageTitle = getArguments().getCharSequence(FRAGMENT_TITLE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_friend_request_list, container, false);

    listView = (ListView) view.findViewById(R.id.fragment_friend_request_listview);

    return view;
  }

  /**
   * Matches the type ignoring case, so "Followers" and "followers" both build a FollowersRequest.
   * Any other value, null included, yields null.
   */
  private AbstractAPIRequest<List<UserPointer>> getCorrectRequest(String requestType, String userId)
  {
    if("followers".equalsIgnoreCase(requestType))
    {
      return new FollowersRequest(userId);
    }
    else if("following".equalsIgnoreCase(requestType))
    {
      return new FollowingRequest(userId);
    }
    else if("friends".equalsIgnoreCase(requestType))
    {
      return new FriendsFlatRequest(userId);
    }

    return null;
  }

  @Override
  public CharSequence getPageTitle()
  {
    return pageTitle;
  }

  @Override
  public void setPageTitle(CharSequence pageTitle)
  {
    this.pageTitle = pageTitle;
  }

  @Override
  public void onAPIRequestSuccess(APIRequest<List<UserPointer>> request, List<UserPointer> response)
  {
    // If the fragment has been detached or its view is not yet created when the call returns, the
    // result is dropped and the listener is not told.
    if (getActivity() != null && activity != null && listView != null)
    {
        // Copies the response into a list of the base pointer type that the adapter takes.
        listView.setAdapter(new UserPointerOneLineListAdapter(activity, new ArrayList<AbstractUserPointer>(response)));

      if (listener != null)
      {
        // The amount is the number of users received. For an empty response it is 0, and the empty
        // list is still set on the view.
        listener.onDataDownloadedSuccess(requestType, response.size());
      }
    }
  }

  @Override
  public void onAPIRequestFailure(APIRequest<List<UserPointer>> request, APIException exception)
  {
    Log.w(UserPointerListFragment.class.getSimpleName(), "Error while retrieving a list of users from the API", exception);

    ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, exception, mRunnable);
  }

  public interface OnDataDownloaded
  {
    void onDataDownloadedSuccess(final String requestType, final int amount);
    void onStartDownload(final String requestType);
  }
}
