/*
 * Builds a user's page in code for the user id in the intent. An avatar twice the app icon size is
 * loaded with PicassoHttps. Three buttons open UserPointerListActivity with the list type
 * "friends", "following" or "followers" and the button's title. A follow button and a
 * friend-request button each send an asynchronous API request through Done, which disables that
 * button after a success and hands any failure to ExceptionHandlerResolver.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendRequestPost;
import com.tellalio.android.argus.api.request.StartFollowRequest;
import com.tellalio.android.argus.community.UserPointerListActivity;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;

/**
 * A user's page: avatar, the user's friends / following / followers lists, follow and friend request.
 */
public class UserDetailsActivity extends AppCompatActivity {

    private static final String USER_ID_KEY = "USER_ID_KEY";

    private String mUserId;

    public static void start(Activity activity, View avatar, String userId) {
        activity.startActivity(new Intent(activity, UserDetailsActivity.class).putExtra(USER_ID_KEY, userId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = getIntent().getStringExtra(USER_ID_KEY);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // The avatar's side in pixels is twice the platform app-icon size, and the same size is
        // requested from the server.
        int size = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size) * 2;
        HexImageView avatar = new HexImageView(this);
        root.addView(avatar, new LinearLayout.LayoutParams(size, size));
        PicassoHttps.buildAvatarRequest(API.getUserProfilePictureUrl(mUserId, size), avatar);
        addListButton(root, "friends", R.string.community_friends);
        addListButton(root, "following", R.string.community_following);
        addListButton(root, "followers", R.string.community_followers);
        addButton(root, R.string.community_follow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pressed view is handed to Done, so only this button is disabled on success.
                API.getInstance().asyncCallRequest(new StartFollowRequest(mUserId), new Done<>(v));
            }
        });
        addButton(root, R.string.community_add_friend, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                API.getInstance().asyncCallRequest(new FriendRequestPost(mUserId), new Done<>(v));
            }
        });
        setContentView(root);
    }

    private void addListButton(LinearLayout root, final String requestType, final int titleRes) {
        addButton(root, titleRes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // titleRes is read again on click and becomes the list screen's title.
                UserPointerListActivity.start(UserDetailsActivity.this, requestType, mUserId, getString(titleRes));
            }
        });
    }

    private void addButton(LinearLayout root, int titleRes, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(titleRes);
        button.setOnClickListener(listener);
        // Each button is full width and wrap height, stacked below the avatar in the order it is
        // added.
        root.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Disables the pressed button once the request succeeded. */
    private class Done<T> implements API.OnAPIAsyncResponse<T> {
        private final View mButton;

        Done(View button) {
            mButton = button;
        }

        @Override
        public void onAPIRequestSuccess(APIRequest<T> request, T response) {
            // Disabling the button blocks a second identical request from this page.
            mButton.setEnabled(false);
            Toast.makeText(UserDetailsActivity.this, R.string.community_done, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAPIRequestFailure(APIRequest<T> request, APIException exception) {
            // The button stays enabled after a failure, so the user can press it again.
            ExceptionHandlerResolver.resolveApiFailure(UserDetailsActivity.this, request, exception, null);
        }
    }
}
