/*
 * Array-backed adapter that shows each user pointer as a one-line row and reuses the row views the
 * list recycles. A new row is built only when no view is offered. Its holder is stored as the
 * view's tag, so later binds skip the view lookups.
 */
package com.tellalio.android.argus.community.oneline;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.community.AbstractUserPointer;

import java.util.List;

public class UserPointerOneLineListAdapter extends ArrayAdapter<AbstractUserPointer> {

    public UserPointerOneLineListAdapter(AppCompatActivity context, List<AbstractUserPointer> objects) {
        super(context, R.layout.listview_avatar_one_line, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getConvertView(convertView, parent);

        // Every row this adapter creates carries its holder as tag, so the cast holds for recycled
        // views.
        UserPointerOneLineHolder holder = (UserPointerOneLineHolder) view.getTag();
        holder.fillData(getItem(position));
        return view;
    }

    private View getConvertView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            // This cast holds because the constructor only accepts an AppCompatActivity as
            // context.
            UserPointerOneLineHolder userPointerHolder = new UserPointerOneLineHolder((AppCompatActivity) getContext(), parent);
            convertView = userPointerHolder.getRoot();
            convertView.setTag(userPointerHolder);
        }
        return convertView;
    }
}
