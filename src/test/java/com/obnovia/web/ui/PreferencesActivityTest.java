/*
 * Opens PreferencesActivity with an account, a server and a support address stored. It checks that
 * the summaries show them and that the username entry opens CredentialsActivity. It also checks
 * that the logging switch writes its setting and enables the log entry, and that mailing the log
 * sends the log file's text to the support address.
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
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.obnovia.web.core.OpenVpnLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = app.getSharedPreferences("_PREFERENCES", Context.MODE_PRIVATE);

	@Test
	public void showsTheAccountAndCopiesLoggingAndMailsTheLog() throws Exception {
		// The server value holds a host and a port; the summary is expected to show only the host.
		settings.edit().putString("username", "alice").putString("serverName", "vpn.example 1194")
				.putString("support", "help@vendor.example").commit();
		// A known log line lets the test compare the mail body exactly.
		try (FileWriter log = new FileWriter(OpenVpnLogger.getLogFileName(app))) {
			log.write("engine started\n");
		}
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		PreferenceFragment helper = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("preferences");
		Preference username = helper.findPreference("username");
		assertEquals("alice", username.getSummary());
		assertEquals("vpn.example", helper.findPreference("server").getSummary());
		username.getOnPreferenceClickListener().onPreferenceClick(username);
		assertEquals(CredentialsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		Preference emailLog = helper.findPreference("email_log");
		// The entry starts disabled while loggingState is unset.
		assertFalse(emailLog.isEnabled());
		((SwitchPreference) helper.findPreference("loggingState")).setChecked(true);
		// Runs the queued main-thread work before the setting and the entry are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.getBoolean("loggingState", false));
		assertTrue(emailLog.isEnabled());

		emailLog.getOnPreferenceClickListener().onPreferenceClick(emailLog);
		// The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The scheme-specific part of the SENDTO data is the stored support address.
		assertEquals("help@vendor.example", mail.getData().getSchemeSpecificPart());
		assertEquals("engine started\n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
