/*
 * Shows an uploading dialog with a progress spinner and a cancel button. onFail swaps the spinner
 * for a text message, so it may only be called after onCreateView has assigned the views.
 */
package com.tellalio.android.sleeptime.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.util.TellalioDialogFragment;

public class ShareUploadingDialog extends TellalioDialogFragment{

	private TextView text;
	private Button cancel;
	private ProgressBar progress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.share_uploading_dialog, container);
		setTitle("Uploading ...");
		text = (TextView) v.findViewById(R.id.d_shareUploading_text);
		cancel = (Button) v.findViewById(R.id.d_shareUploading_cancel);
		progress = (ProgressBar) v.findViewById(R.id.d_shareUploading_progress);

		// The dialog starts in the progress state with the message hidden; onFail reverses this.
		text.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel only dismisses the dialog and notifies no listener.
				ShareUploadingDialog.this.dismiss();
			}
		});

		return v;
	}

	public void onFail(String reason){
		text.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		// The reason text replaces the spinner but leaves the dialog open.
		text.setText(reason);
	}

	public interface ShareUploadListener{
		public void onCompleted();
		public void onCanceled();
	}


}
