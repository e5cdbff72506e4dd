/*
 * Starts an activity that adds no layout or behaviour of its own.
 */
package com.tellalio.android.sleeptime;

import android.app.Activity;
import android.os.Bundle;

public class NightView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
