/*
 * Entry screen that, on its first start, shows the EULA if it has not been accepted and then
 * reveals the main layout and checks credentials on a background thread. That check either opens
 * CredentialsActivity or starts the launcher when the service is not running. Status text is
 * looked up in a key-to-message map loaded in onCreate, refreshed on resume from the cached
 * connection state and from status broadcasts received while in the foreground. A second receiver,
 * live from onCreate to onDestroy, finishes the screen when a launch is reported canceled.
 */
package com.obnovia.web.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnovia.web.R;
import com.obnovia.web.api.CredentialsHelper;
import com.obnovia.web.api.EulaHelper;
import com.obnovia.web.api.LauncherHelper;
import com.obnovia.web.api.SetupHelper;
import com.obnovia.web.core.ILogger;
import com.obnovia.web.core.OpenVpnService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class MainActivity extends Activity {

	static final int DISPLAY_EULA = 100;
	static final int LAUNCH_WEBSAAS = 101;
	/**
	 * Cleared on the first onStart, so the EULA and credentials flow runs once per instance and
	 * not again when the user returns from preferences or credentials.
	 */
	boolean mRunOnStart = true;

	/**
	 * Maps status keys to display text; read by onResume and SecurityStateReceiver, so it must be
	 * loaded in onCreate before either runs.
	 */
	private HashMap<String, String> statusCodes = null;
	private Eula mEula = null;

	private SecurityStateReceiver stateReceiver = null;
	private LauncherReceiver launcherReceiver = null;
	private LinearLayout mLayoutMain = null;

	private final ILogger logger = L.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.d("onCreate("
				+ ((savedInstanceState == null) ? "NULL" : savedInstanceState)
				+ ")");
		setContentView(R.layout.activity_main);
		mLayoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		ProfileSeed ps = new ProfileSeed();
		// Stores the launcher activity name and the profile URL seed before any credential or
		// service check reads them.
		SetupHelper.setupInitialSettings(this,
				LauncherActivity.class.getCanonicalName(),
				ps.getUrlSeed(this));

		Button settings = (Button) this.findViewById(R.id.buttonSettings);
		settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MainActivity.this,
						PreferencesActivity.class);
				startActivity(intent);

			}
		});

		Button ok = (Button) this.findViewById(R.id.buttonOk);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
		// Clears any earlier auth failure before the credentials check started from onStart, which
		// reads this flag.
		SetupHelper.clearAuthFailure(this);

		stateReceiver = new SecurityStateReceiver();
		launcherReceiver = new LauncherReceiver();
		// Registered for the whole activity lifetime, unlike stateReceiver, so a cancel broadcast
		// finishes the screen even while it is paused.
		launcherReceiver.register();

		this.statusCodes = OpenVpnService.getStatusMap(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		logger.d("onStart() " + mRunOnStart);
		if (mRunOnStart) {
			mRunOnStart = false;

			displayEula();

		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Pairs with the register call in onResume, so status broadcasts update the screen only
		// while it is in the foreground.
		stateReceiver.unregister();
	}

	@Override
	protected void onResume() {
		super.onResume();
		stateReceiver.register();
		int retry = SetupHelper.getRetryCount(this);
		int maxRetry = SetupHelper.getMaxRetryCount(this);
		// Finishes once retries exceed the maximum; for example, with a maximum of 3, a count of 4
		// finishes the screen, while 3 still shows the status.
		if (retry > maxRetry) {
			finish();
		} else {
			TextView tv = (TextView) this.findViewById(R.id.textStatus);
			tv.setText(this.statusCodes.get(SetupHelper
					.getCachedConnectionState(this)));
		}

	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate.
		launcherReceiver.unregister();
		super.onDestroy();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem settings = menu.findItem(R.id.action_settings);
		if (settings != null) {
			// Opens the same PreferencesActivity as the settings button and reports the click as
			// handled.
			settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					Intent i = new Intent(getBaseContext(),
							PreferencesActivity.class);
					startActivity(i);
					return true;
				}
			});
		}

		return true;
	}

	/**
	 * Without acceptance, launcher runs only from the Eula accept callback; a decline finishes the
	 * activity instead.
	 */
	private void displayEula() {
		if (!SetupHelper.isEulaAccepted(this)) {
			mEula = new Eula(this);
			mEula.displayEula();
		} else {
			launcher();
		}
	}

	private void launcher() {
		logger.d("launcher(): setting VISIBLE");
		mLayoutMain.setVisibility(View.VISIBLE);
		mLayoutMain.requestLayout();
		// The CheckCredentials constructor starts its own thread, so creating the object is enough
		// to run the check.
		new CheckCredentials();

	}

	/**
	 * Ties EulaHelper to this activity: acceptance shows the main layout and continues to
	 * launcher.
	 */
	class Eula extends EulaHelper {

		public Eula(Activity activity) {
			super(activity);
		}

		@Override
		protected String getEula() {
			return readEula();
		}

		@Override
		protected void onEulaAccepted() {
			super.onEulaAccepted();
			((LinearLayout) MainActivity.this.findViewById(R.id.layoutMain))
					.setVisibility(View.VISIBLE);
			MainActivity.this.launcher();
		}

		@Override
		protected void onEulaDeclined() {
			logger.d("EULA declined");
			super.onEulaDeclined();
			MainActivity.this.finish();
		}

		/**
		 * Unlike the about text, lines are joined without separators. Any exception returns what
		 * was read so far, and errors while closing are ignored.
		 */
		private String readEula() {
			logger.d("readEula() - mark");
			StringBuilder sb = new StringBuilder();
			InputStream ins = null;
			InputStreamReader isr = null;
			BufferedReader input = null;
			try {
				ins = MainActivity.this.getResources().getAssets().open("eula.htm", 0);
				isr = new InputStreamReader(ins);
				input = new BufferedReader(isr);
				String line = null;
				while ((line = input.readLine()) != null) {
					sb.append(line);
				}

			} catch (Exception e) {
			} finally {
				try {
					if (isr != null) {
						isr.close();
					}
					if (ins != null) {
						ins.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (Exception e) {

				}
			}
			logger.d("readEula() - mark");
			return sb.toString();
		}
	}

	/**
	 * Runs off the UI thread, so the settings lookups and the activity start do not block the
	 * screen.
	 */
	class CheckCredentials implements Runnable {

		public CheckCredentials() {
			Thread t = new Thread(this);
			t.start();
		}

		public void run() {
			boolean hasCredentials = SetupHelper.hasCredentials(MainActivity.this);
			boolean isAuthFailure = SetupHelper.isAuthFailure(MainActivity.this);
			logger.d("hasCredentials: " + hasCredentials);
			logger.d("isAuthFailure: " + isAuthFailure);
			// Missing credentials or a recorded auth failure both send the user to
			// CredentialsActivity; otherwise the launcher starts only when the service is not
			// already running, and nothing happens if it is.
			if (!hasCredentials || isAuthFailure) {
				logger.d("Asking for credentials");
				Intent intent = CredentialsHelper
						.getServiceStartIntent(MainActivity.this,
								CredentialsActivity.class,
								Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
								LauncherActivity.class);
				String prefix = getPackageName();
				// The extra key is prefixed with this app's package name, and setting it to true
				// asks the credentials flow to start the service.
				intent.putExtra(prefix + ".startService", true);
				MainActivity.this.startActivity(intent);

			} else {
				if (!SetupHelper.isServiceRunning(MainActivity.this)) {
					Intent intent = LauncherHelper
							.getLauncherIntent(MainActivity.this, LauncherActivity.class
									.getCanonicalName());
					// The intent is started from the check's thread rather than from an activity
					// transition, and NEW_TASK puts the launcher in its own task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MainActivity.this.startActivity(intent);
					logger.d("launcher started");
				}
			}
		}
	}

	/**
	 * Shows the text mapped to the broadcast's ".status" extra and makes the status view visible;
	 * a key missing from the map gives null text.
	 */
	class SecurityStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String key = intent
					.getStringExtra(".status");
			String msg = MainActivity.this.statusCodes.get(key);
			TextView tv = (TextView) MainActivity.this
					.findViewById(R.id.textStatus);
			tv.setVisibility(TextView.VISIBLE);
			tv.setText(msg);

		}

		void register() {
			IntentFilter filter = new IntentFilter(
					"com.obnovia.web.SERVICE_STATUS");
			MainActivity.this.registerReceiver(this, filter);
		}

		void unregister() {
			MainActivity.this.unregisterReceiver(this);
		}
	}

	class LauncherReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String key = intent
					.getStringExtra(".status");
			// Only a "canceled" value is handled; other values and a missing extra are ignored,
			// because equals on the literal is safe for a null key.
			if ("canceled".equals(key)) {
				Toast.makeText(context, R.string.vpn_launch_canceled,
						Toast.LENGTH_LONG).show();
				MainActivity.this.finish();
			}
		}

		void register() {
			IntentFilter filter = new IntentFilter(
					"com.commtouch.websaas.LAUNCHER");
			MainActivity.this.registerReceiver(this, filter);
		}

		void unregister() {
			MainActivity.this.unregisterReceiver(this);
		}
	}



}
