/*
 * Shows a yes/no confirmation dialog and forwards the choice to the fragment at index 2 of
 * FragmentCallback.Fragments, FRAGMENT_SLEEP_LAB_GRAPH. That fragment must implement
 * DeleteConfirmationListener, and the dialog dismisses itself after either callback.
 */
package com.tellalio.android.sleeptime.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.fragments.FragmentCallback;
import com.tellalio.android.sleeptime.util.TellalioDialogFragment;

public class DeleteConfirmationDialog extends TellalioDialogFragment {


	/**
	 * The cast throws ClassCastException if the registered fragment does not implement
	 * DeleteConfirmationListener.
	 */
	private View.OnClickListener onYesClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			((DeleteConfirmationListener)FragmentCallback.Fragments.get(2).getFragment()).onYes();
			// The listener is notified before the dismiss call.
			DeleteConfirmationDialog.this.dismiss();
		}
	};
	private View.OnClickListener onNoClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((DeleteConfirmationListener)FragmentCallback.Fragments.get(2).getFragment()).onNo();
			DeleteConfirmationDialog.this.dismiss();
		}
	};

	private Button yes;
	private Button no;

	public interface DeleteConfirmationListener{
		public void onYes();
		public void onNo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.delete_confirmation_dialog, container);
		yes = (Button) v.findViewById(R.id.d_deleteConfirmation_yes);
		no = (Button) v.findViewById(R.id.d_deleteConfirmation_no);

		// The listeners are attached on every view creation because the buttons are looked up
		// again each time.
		yes.setOnClickListener(onYesClickListener);
		no.setOnClickListener(onNoClickListener);
		setTitle("Delete confirmation");

		return v;
	}
}
