/*
 * BootReceiver gets a boot-completed intent directly, and the application shadow shows which
 * activity it started. The first test expects the launcher class stored by setupInitialSettings,
 * the second LauncherActivity when the stored name names no class.
 */
package com.obnovia.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obnovia.web.api.SetupHelper;
import com.obnovia.web.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootStartsTheStoredLauncher() {
		Application app = RuntimeEnvironment.getApplication();
		SetupHelper.setupInitialSettings(app, LauncherActivity.class.getCanonicalName(), "http://localhost/");
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
		// The start comes from a receiver's context rather than an activity, which Android only
		// allows with FLAG_ACTIVITY_NEW_TASK set.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void bootStartsTheDefaultLauncherWhenTheStoredOneIsGone() {
		Application app = RuntimeEnvironment.getApplication();
		// This stored class name does not load, so the receiver must fall back to
		// LauncherActivity.
		SetupHelper.setupInitialSettings(app, "com.obnovia.web.ui.RemovedActivity", "http://localhost/");
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
