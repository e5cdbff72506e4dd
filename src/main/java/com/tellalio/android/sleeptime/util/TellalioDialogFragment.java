/*
 * Gives a dialog fragment a title on every API level. From API 14 up it sets the dialog's own
 * title. Below 14 it removes the platform title, wraps the content in an inflated header layout
 * and writes the title into that header's text view. The title is kept in headerValue, so it can
 * be set before the views exist, and on older versions a later setTitle also updates the header
 * directly.
 */
package com.tellalio.android.sleeptime.util;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalio.android.sleeptime.R;

public class TellalioDialogFragment extends DialogFragment {

	private String  headerValue;
	private TextView       customHeader;	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(Build.VERSION.SDK_INT < 14) {
			attachHeader((ViewGroup)view.getRootView());

			if (customHeader != null)
				customHeader.setText(headerValue);
		}
		else {
			getDialog().setTitle(headerValue);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT < 14) {
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogHoloDark );
		}
	}

	public void setTitle(int resId) {
		setTitle(getString(resId));
	}
	
	public void setTitle(String value) {
		headerValue = value;

		if (customHeader != null)
			customHeader.setText(headerValue);
	}

	private void attachHeader(ViewGroup root) {

		// If the header is already present, the content is not wrapped a second time.
		if(root.findViewById(R.id.dialog_title_value)==null)
		{
			ViewGroup oldRoot = (ViewGroup)root.getChildAt(0);
			ViewGroup newRoot = (ViewGroup)getActivity().getLayoutInflater().inflate(R.layout.dialog_title, null);

			// The old content must be detached from root first, because a view can have only one
			// parent when it is added under the header.
			root.removeAllViews();

			newRoot.addView(oldRoot, newRoot.getChildCount(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			root.addView(newRoot, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			customHeader = (TextView)newRoot.findViewById(R.id.dialog_title_value);
		}
	}	
}
