/*
 * Shows a details dialog whose text, button label and click listener can be set before or after
 * its view exists. Each setter stores its value in a field that onCreateView applies, and also
 * updates the live view if it was already built.
 */
package com.tellalio.android.sleeptime.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tellalio.android.sleeptime.R;
import com.tellalio.android.sleeptime.util.TellalioDialogFragment;

public class SleepGraphDialog extends TellalioDialogFragment{

	private TextView text ;
	private Button button;
	private String textValue;
	private String buttonText;
	private View.OnClickListener onClickListener;
	private String titleValue;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sleep_graph_dialog, container);
		text = (TextView) view.findViewById(R.id.d_sleepGraph_text);
		button = (Button) view.findViewById(R.id.d_sleepGraph_button);
		
		// Values set before creation are applied here; a text never set shows empty, and a
		// listener never set leaves the button without a click action.
		text.setText(textValue);
		button.setText(buttonText);
		button.setOnClickListener(onClickListener);
		setTitle("Details");
		return view;
	}
	
	public void setText(String text){
		this.textValue = text;
		// A null view means onCreateView has not run yet, so the stored value waits until then.
		if(this.text != null){
			this.text.setText(text);
		}
	}
	
	public void setButtonText(String text){
		this.buttonText = text;
		if(this.button != null){
			this.button.setText(text);
		}
	}
	
	public void setOnButtonClickListener(View.OnClickListener listener){
		this.onClickListener = listener;
		if(this.button != null){
			button.setOnClickListener(onClickListener);
		}
	}
}
