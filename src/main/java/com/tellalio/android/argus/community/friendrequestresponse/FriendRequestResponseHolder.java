/*
 * Inflates the row layout once in the constructor, finds its views and wires the accept and ignore
 * listeners; fillData then binds one user to those views and can be called again to reuse the row
 * for another user. Both listeners receive the clicked button, whose tag holds the user's pointer
 * id, so one listener instance can serve every row.
 */
package com.tellalio.android.argus.community.friendrequestresponse;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;

/**
 * One friend-request row: avatar, name and accept / ignore buttons tagged with the sender's id.
 */
public class FriendRequestResponseHolder {

    private final View mRoot;
    private final HexImageView mAvatar;
    private final TextView mName;
    private final Button mAccept;
    private final Button mIgnore;

    public FriendRequestResponseHolder(AppCompatActivity activity, View.OnClickListener accept, View.OnClickListener remove,
                                       ViewGroup parent, TintDrawableHelper tintDrawableHelper) {
        // With attachToRoot false the row is not added to parent here; parent only supplies the
        // layout parameters.
        mRoot = LayoutInflater.from(activity).inflate(R.layout.listview_friend_response_element, parent, false);
        mAvatar = (HexImageView) mRoot.findViewById(R.id.listview_friend_response_element_avatar);
        mName = (TextView) mRoot.findViewById(R.id.listview_friend_response_element_textview);
        mAccept = (Button) mRoot.findViewById(R.id.listview_friend_response_element_accept);
        mIgnore = (Button) mRoot.findViewById(R.id.listview_friend_response_element_ignore);
        mAccept.setTextColor(tintDrawableHelper.getControlNormalColor());
        mAccept.setOnClickListener(accept);
        mIgnore.setOnClickListener(remove);
    }

    public View getRoot() {
        return mRoot;
    }

    public void fillData(AbstractUserPointer userPointer) {
        mName.setText(userPointer.getPointerName());
        mAccept.setTag(userPointer.getPointerId());
        mIgnore.setTag(userPointer.getPointerId());
        // The picture URL uses the avatar's current width, which is 0 while the view has not been
        // laid out.
        PicassoHttps.buildAvatarRequest(API.getUserProfilePictureUrl(userPointer.getPointerId(), mAvatar.getWidth()), mAvatar);
    }
}
