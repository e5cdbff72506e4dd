/*
 * Lets the user edit a text note, prefilled from the "note" argument. The text goes to the
 * FRAGMENT_SLEEP_LAB_GRAPH fragment, which must implement EditNoteDialogListener, when Done is
 * tapped or the keyboard's done action fires. Both paths go through close, which reports the text
 * and then dismisses.
 */
package com.tellalio.android.sleeptime.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.fragments.FragmentCallback;
import com.tellalio.android.sleeptime.util.TellalioDialogFragment;

public class EditNoteDialog extends TellalioDialogFragment implements TextView.OnEditorActionListener{

	private EditText content;
	private Button done;
	private String note;

	private View.OnClickListener onDoneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			close();
		}
	};

	public interface EditNoteDialogListener{
		public void onFinishedEdit(String note);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_note_dialog, container);
		content = (EditText) v.findViewById(R.id.d_editNote_note);
		done = (Button) v.findViewById(R.id.d_editNote_done);

		done.setOnClickListener(onDoneClickListener);
		setTitle("Note editor");
		content.requestFocus();
		// Opens the soft keyboard as soon as the dialog appears, together with the focus request
		// on the note field.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		content.setOnEditorActionListener(this);

		// Without arguments the note field keeps its previous value, which is null on a fresh
		// instance.
		if(getArguments() != null){
			note = (String) getArguments().get("note");
		}
		// A null or empty note leaves the edit field blank.
		if(note != null && !note.equals("")){
			content.setText(note);
		}

		return v;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(EditorInfo.IME_ACTION_DONE == actionId){
			close();
			// Returning true consumes the done action; other actions return false so the default
			// handling continues.
			return true;
		}
		return false;
	}
	
	private void close() {
		EditNoteDialogListener listener = (EditNoteDialogListener) FragmentCallback.Fragments.get(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB_GRAPH).getFragment();
		// The current text is sent as is, so an empty field reports an empty string.
		listener.onFinishedEdit(content.getText().toString());
		dismiss();
	}
}
