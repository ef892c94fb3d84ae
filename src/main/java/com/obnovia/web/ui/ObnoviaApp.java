/*
 * Starts ACRA crash reporting in attachBaseContext, before the application's onCreate runs, using
 * the form address and sender factory set in the annotation.
 */
package com.obnovia.web.ui;

import android.app.Application;
import android.content.Context;

import com.obnovia.web.acra.ACRAPostSenderFactory;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "https://crash.vendor.example/acra/report",
		reportSenderFactoryClasses = ACRAPostSenderFactory.class)
public class ObnoviaApp extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		ACRA.init(this);
	}

}
