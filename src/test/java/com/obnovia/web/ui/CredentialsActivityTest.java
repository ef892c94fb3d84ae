/*
 * Runs CredentialsActivity against the preferences file the app uses. A login stores the name and
 * password, broadcasts the change and starts the launcher named in the start intent. The failure
 * counts decide whether the notice shows and whether the fields stay enabled, and the reset link
 * clears the count.
 */
package com.obnovia.web.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.obnovia.web.R;
import com.obnovia.web.api.CredentialsHelper;
import com.obnovia.web.api.SetupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CredentialsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The file is read directly, so the tests check what the activity stored rather than what it
	 * shows.
	 */
	private final SharedPreferences settings = app.getSharedPreferences("_PREFERENCES", Context.MODE_PRIVATE);

	@Test
	public void loginStoresBroadcastsAndStartsTheLauncher() {
		// The intent names LauncherActivity, which the last assertion expects to be started after
		// login.
		Intent intent = CredentialsHelper.getServiceStartIntent(app, CredentialsActivity.class, 0, LauncherActivity.class)
				.putExtra(app.getPackageName() + CredentialsHelper.START_SERVICE_EXTRA, true);
		ActivityController<CredentialsActivity> controller = Robolectric.buildActivity(CredentialsActivity.class, intent).setup();
		CredentialsActivity activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.tvAuthFailre).getVisibility());
		((EditText) activity.findViewById(R.id.etUsername)).setText("alice");
		((EditText) activity.findViewById(R.id.etPassword)).setText("secret");
		activity.findViewById(R.id.buttonLogin).performClick();

		assertEquals("alice", settings.getString("username", null));
		assertEquals("secret", settings.getString("password", null));
		assertEquals(CredentialsHelper.ACTION_CREDENTIALS_CHANGED, shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(activity.isFinishing());
		// The launcher start is checked only after pause and stop, so the test allows the start to
		// happen as the activity leaves the screen.
		controller.pause().stop();
		assertTrue(SetupHelper.hasCredentials(app));
		assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failuresShowTheNoticeAndPastTheMaximumDisableTheFields() {
		// A single failure shows the notice, but it is under the maximum, so login stays enabled.
		SetupHelper.setAuthFailure(app);
		CredentialsActivity activity = Robolectric.buildActivity(CredentialsActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvAuthFailre).getVisibility());
		assertTrue(activity.findViewById(R.id.buttonLogin).isEnabled());

		// A count of 2 over a maximum of 1 must disable the button and both fields.
		settings.edit().putInt("authFailureMax", 1).putInt("authFailure", 2).commit();
		activity = Robolectric.buildActivity(CredentialsActivity.class).setup().get();
		assertFalse(activity.findViewById(R.id.buttonLogin).isEnabled());
		assertFalse(activity.findViewById(R.id.etUsername).isEnabled());
		assertFalse(activity.findViewById(R.id.etPassword).isEnabled());
	}

	@Test
	public void forgotPasswordOpensTheResetAddressAndClearsTheCount() {
		SetupHelper.setAuthFailure(app);
		ActivityController<CredentialsActivity> controller = Robolectric.buildActivity(CredentialsActivity.class).setup();
		CredentialsActivity activity = controller.get();
		activity.findViewById(R.id.tvForgotPassword).performClick();
		Intent reset = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, reset.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.password_reset_url_seed)), reset.getData());
		// Opening the reset page clears the failure count and leaves no stored credentials.
		assertEquals(0, SetupHelper.getRetryCount(app));
		assertFalse(SetupHelper.hasCredentials(app));
		// When the activity comes back from the browser, resume is expected to close it.
		controller.pause().resume();
		assertTrue(activity.isFinishing());
	}
}
