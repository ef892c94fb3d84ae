/*
 * Only inflates the preferences_helper layout when created; any preference handling belongs to the
 * views that layout declares.
 */
package com.obnovia.web.ui;

import android.app.Activity;
import android.os.Bundle;

import com.obnovia.web.R;

/**
 * Hosts api.PreferencesHelper, which the preferences_helper layout holds.
 */
public class PreferencesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences_helper);
	}

}
