/*
 * Builds one list row that shows a user's name and hexagonal avatar, and opens that user's details
 * screen when the row is tapped. The constructor inflates the row and attaches the click listener
 * once. After that, fillData runs on every bind and stores the user's id as the name view's tag,
 * which the listener reads back at tap time.
 */
package com.tellalio.android.argus.community.oneline;

import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.HexImageView;

public class UserPointerOneLineHolder {
    TextView textView;
    HexImageView imageView;
    View root;

    /**
     * There is one listener per holder, and it lives as long as the row, so rebinding a recycled
     * row needs no new listener.
     */
    private OnUserClick onUserClick = new OnUserClick();

    public UserPointerOneLineHolder(AppCompatActivity actionBarActivity, ViewGroup parent) {
        // Inflating with attachToRoot false applies the parent's layout params but leaves
        // attaching the view to the list.
        root = LayoutInflater.from(ApplicationContextProvider.getApplicationContext())
                .inflate(R.layout.listview_avatar_one_line, parent, false);
        textView = (TextView) root.findViewById(R.id.listview_avatar_one_line_element_textview);
        imageView = (HexImageView) root.findViewById(R.id.listview_avatar_one_line_element_avatar);

        onUserClick.setActivity(actionBarActivity);
        root.setOnClickListener(onUserClick);
    }

    public View getRoot() {
        return root;
    }

    public void fillData(AbstractUserPointer userPointer){
        textView.setTextColor(Color.BLACK);
        textView.setText(userPointer.getPointerName());
        // This tag is the row's only link to its current user, and the click handler reads it. It
        // must be reset on every bind, or a recycled row would open the previous user.
        textView.setTag(userPointer.getPointerId());

        // The requested picture size follows the avatar view's width at bind time.
        Uri url = API.getUserProfilePictureUrl(userPointer.getPointerId(), imageView.getWidth());
        PicassoHttps.buildAvatarRequest(url, imageView);
    }

    private class OnUserClick implements View.OnClickListener{
        AppCompatActivity actionBarActivity;

        public void setActivity(AppCompatActivity actionBarActivity){
            this.actionBarActivity = actionBarActivity;
        }

        @Override
        public void onClick(View view) {
            View image = view.findViewById(R.id.listview_avatar_one_line_element_avatar);
            // The view here is the clicked row root, so both lookups stay inside this row.
            String id = (String) view.findViewById(R.id.listview_avatar_one_line_element_textview).getTag();
            // When no activity has been set, taps do nothing.
            if (actionBarActivity != null) {
                UserDetailsActivity.start(actionBarActivity, image, id);
            }
        }
    }
}
