/*
 * Shows the settings screen and mirrors selected toggles into the app's private _PREFERENCES file.
 * On creation it reads the support address and logging state from that file, fills the summaries
 * for user name, server and profile, and wires the email-log and user-name entries. Between
 * onStart and onStop it listens to the default shared preferences, where the preference screen
 * stores its toggles. It copies battery saver, captive portal and logging state across, and
 * enables or disables the email-log entry when logging changes.
 */
package com.obnovia.web.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.obnovia.web.R;
import com.obnovia.web.core.ILogger;
import com.obnovia.web.core.OpenVpnLogger;
import com.obnovia.web.ui.CredentialsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class PreferencesHelper extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected static final String LOGGING_STATE_KEY = "loggingState";
	protected static final String BATTERY_SAVER 		= "batterySaver";
	protected static final String USER_NAME 				= "username";
	protected static final String SERVER_NAME 			= "server";
	protected static final String PROFILE_NAME 			= "profile";
	protected static final String EMAIL_LOG_KEY 		= "email_log";

	SharedPreferences mSettings;
	boolean loggingEnabled = false;
	final String EMAIL_PROMPT = "Send email...";
	final String EMAIL_SUBJECT = "Log file";
	final String EMAIL_SUPPORT = "support@vendor.example";
	/**
	 * Holds EMAIL_SUPPORT until onCreate reads the "support" value that LauncherHelper stores when
	 * it starts the service.
	 */
	String supportEmail = EMAIL_SUPPORT;
	Context mContext = null;
	final ILogger logger = L.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_helper);

		SharedPreferences settings = getActivity().getSharedPreferences("_PREFERENCES", Context.MODE_PRIVATE);
		supportEmail = settings.getString("support", EMAIL_SUPPORT);
		loggingEnabled = settings.getBoolean(LOGGING_STATE_KEY, false);
		logger.d("Logging: " + loggingEnabled);

		Preference emailLog = findPreference(EMAIL_LOG_KEY);
		// The entry starts enabled only when logging was on at the last save, and setDependency
		// also greys it out whenever the logging toggle is cleared.
		emailLog.setEnabled(loggingEnabled);
		emailLog.setDependency(LOGGING_STATE_KEY);

		emailLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				logger.d("email: " + preference);
				// A click while logging is off does nothing but is still reported as handled.
				if (loggingEnabled) {
					emailLog();
				}
				return true;
			}
		});
		Preference pref = findPreference(USER_NAME);
		pref.setSummary(SetupHelper.getUsername(getActivity()));
		pref.setSelectable(true);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), CredentialsActivity.class);
				// REORDER_TO_FRONT brings an existing credentials screen forward instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	startActivity(intent);
	    	return true;
			}
		});

		pref = findPreference(SERVER_NAME);
		pref.setSummary(SetupHelper.getServer(getActivity()));

		pref = findPreference(PROFILE_NAME);
		pref.setSummary(SetupHelper.getProfile(getActivity()));
	}

	@Override
	public void onStart() {
		super.onStart();
		mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registration is paired with the unregister in onStop. mSettings is first assigned here,
		// so onStop must follow an onStart.
		mSettings.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		mSettings.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity.getBaseContext();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume, since the credentials screen opened above may have changed
		// the user name.
		Preference pref = findPreference(USER_NAME);
		pref.setSummary(SetupHelper.getUsername(getActivity()));
		logger.d("onResume() - updated username");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		logger.d("Key: " + key + " value: " + sharedPreferences.toString());
		SharedPreferences	prefs = getActivity().getSharedPreferences("_PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Only these keys are copied. Each value is read from the changed store with the default
		// shown; for example, captive portal reads as true when absent.
		if (key.equals(BATTERY_SAVER)) {
			editor.putBoolean(key, sharedPreferences.getBoolean(key, false));
		}	else if (key.equals("captivePortal")) {
			editor.putBoolean(key, sharedPreferences.getBoolean(key, true));
		}	else if (key.equals(LOGGING_STATE_KEY)) {
			editor.putBoolean(key, sharedPreferences.getBoolean(key, false));
		}	else if (key.equals(BATTERY_SAVER)) {
			editor.putBoolean(key, sharedPreferences.getBoolean(key, true));
		}

		// Commits even when no branch matched, in which case the editor holds no changes.
		editor.commit();
		if (key.equals(LOGGING_STATE_KEY)) {
			loggingEnabled = sharedPreferences.getBoolean(key, false);
			Preference pref = findPreference(EMAIL_LOG_KEY);
			pref.setEnabled(loggingEnabled);
		}
	}

	private void emailLog() {
		logger.d("emailLog()");
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);

		// The log file is read whole into the mail body, with each line ending in a newline.
		File file = new File(OpenVpnLogger.getLogFileName(getActivity()));
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		}	catch (IOException e) {
		}
		logger.d(text.toString());
		emailIntent.putExtra(Intent.EXTRA_TEXT, text.toString());

		startActivity(Intent.createChooser(emailIntent, EMAIL_PROMPT));
	}
}
