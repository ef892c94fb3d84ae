/*
 * On each start, checks whether the service is running and, if so, shows ServiceRunningDialog
 * under the tag fragment_service_running. Otherwise it starts MainActivity with ACTION_MAIN and
 * finishes itself. onCreate only logs.
 */
package com.obnovia.web.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.obnovia.web.api.ServiceRunningDialog;
import com.obnovia.web.api.SetupHelper;
import com.obnovia.web.core.ILogger;

/**
 * Displays a dialog when the service is already running, otherwise opens
 * the main activity.
 *
 */
public class ServiceRunningActivity extends FragmentActivity {

	private final ILogger logger = L.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.d("onCreate("
				+ ((savedInstanceState == null) ? "NULL" : savedInstanceState)
				+ ")");
	}

	@Override
	protected void onStart() {
		super.onStart();
		logger.d("onStart(): "
				+ (SetupHelper.isServiceRunning(this) ? "running"
						: "not running"));
		if (SetupHelper.isServiceRunning(this)) {
			FragmentManager fm = getSupportFragmentManager();
			// The dialog already shown, or restored with the activity, is kept.
			if (fm.findFragmentByTag("fragment_service_running") == null) {
				ServiceRunningDialog dialog = new ServiceRunningDialog();
				dialog.show(fm, "fragment_service_running");
			}
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			// Finishing here keeps this activity out of the back stack, so pressing back from
			// MainActivity does not return to it.
			finish();
		}

	}

}
