/*
 * Runs as a short-lived activity that gets VPN consent, starts the VPN service and reports the
 * outcome by broadcast. On every start it asks VpnService for a consent intent and shows it when
 * one is returned. Otherwise it goes straight to the result handler as if consent had been given.
 * For request code 2 the result handler launches the service and finishes the activity. Subclasses
 * can override the getters that supply the launcher and credentials class names passed to the
 * service.
 */
package com.obnovia.web.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;

import com.obnovia.web.core.ConfigurationManager;
import com.obnovia.web.core.ILogger;
import com.obnovia.web.core.OpenVpnLogger;
import com.obnovia.web.core.OpenVpnService;
import com.obnovia.web.core.ProfileManager;
import com.obnovia.web.core.VpnProfile;
import com.obnovia.web.core.WebNodeProfile;

public abstract class LauncherHelper extends BaseHelperActivity {
	
	/**
	 * Broadcast action for launch outcomes; the STATUS values below travel in the extra named by
	 * ACTION_LAUNCHER_EXTRA.
	 */
	public static final String ACTION_LAUNCHER = "com.commtouch.websaas.LAUNCHER";
	public static final String ACTION_LAUNCHER_EXTRA = ".status";
	public static final String STATUS_CANCELED = "canceled";
	public static final String STATUS_LAUNCHED = "launched";
	public static final String STATUS_FAILED = "error";
	public static final String STATUS_PROFILE_ERROR = "profileError";
	public static final String STATUS_TOO_MANY_AUTH_FAILURES = "authFailed";

	private final ILogger logger = L.getInstance();
	private String mCredentialsClassName = CredentialsHelper.class.getCanonicalName();
	private String mLauncherClassName = LauncherHelper.class.getCanonicalName();
	private String mProfileUrl = "https://download.vendor.example/static/mobilevpn/profile.ovpn";
	
	private Intent mWebSaasIntent;

	/**
	 * Builds an explicit intent for the class named by clazz, kept out of recents and started
	 * without animation. The class lookup yields null when the name does not resolve.
	 */
	public static Intent getLauncherIntent(Context context, String clazz) {
		Class<?> cls = getClassByName(clazz);
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return intent;
	}

	@Override
	protected void onStart() {
		super.onStart();
		prepareWebSaas();
		launchWebSaas();
	}

	protected void prepareWebSaas() {
		// VpnService.prepare returns null when this app already holds VPN permission, and
		// otherwise returns an intent for the system consent dialog.
		mWebSaasIntent = VpnService.prepare(this);
	}

	protected void launchWebSaas() {
		if (mWebSaasIntent != null) {
			startActivityForResult(mWebSaasIntent, 2);
		} else {
			// With consent already granted no dialog is shown, so the result is fed in directly as
			// RESULT_OK under request code 2.
			onActivityResult(2, RESULT_OK, mWebSaasIntent);
		}
	}

	protected Intent getPrepareIntent() {
		return mWebSaasIntent;
	}

	protected String getCredentialsClassName() {
		return mCredentialsClassName;
	}

	protected String getLauncherClassName() {
		return mLauncherClassName;
	}

	protected String getProfileUrl() {
		return mProfileUrl;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.d("onActivityResult(): " + requestCode + " , " + resultCode);
		// Request code 1 is forwarded as code 2 with RESULT_OK, whatever resultCode it arrived
		// with.
		if (requestCode == 1) {
			onActivityResult(2, RESULT_OK, data);
		} else if (requestCode == 2) {
			startVpn(resultCode);
			// The activity closes after each code-2 outcome, whether the launch succeeded or not.
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			finish();
		}
	}

	private void startVpn(int resultCode) {
		if (resultCode == RESULT_OK) {
			int restartCount = SetupHelper.getRetryCount(this);
			int maxRetryCount = SetupHelper.getMaxRetryCount(this);
			// The launch runs only while the stored retry count is below the maximum. For example,
			// a count of 3 with a maximum of 3 broadcasts STATUS_TOO_MANY_AUTH_FAILURES instead.
			if (restartCount < maxRetryCount) {
				// Initialize the VpnProfile controlling the service
				ConfigurationManager conf = ConfigurationManager.loadConfiguration(this);
				VpnProfile prof = conf.getVpnProfile();
				// The profile's config file is written before the executable is generated and the
				// service is started.
				prof.saveConfigFile(this);

				boolean executableGenerated = ProfileManager.generateMiniVpn(this);
				logger.d("Executable for: " + Build.CPU_ABI + " : " + (executableGenerated ? "succees" : "failed"));
				if (executableGenerated) {
					Intent intent = OpenVpnService.getServiceLaunchIntent(this, getLauncherClassName(), getCredentialsClassName());
					ComponentName cn = startService(intent);
					// STATUS_LAUNCHED is sent only when startService resolves a component; a null
					// result sends no broadcast.
					if (cn != null) {
						broadcastLaunchStatus(STATUS_LAUNCHED);
					}
					// Copies web-node settings and the server name into the private _PREFERENCES
					// file, which the preferences screen reads for the support address. commit
					// writes them synchronously.
					SharedPreferences pref = getSharedPreferences("_PREFERENCES", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					WebNodeProfile wn = conf.getWebNodeProfile();
					editor.putBoolean("captivePortal", wn.isCaptivePortalEnabled());
					editor.putInt("screenTimeout", wn.getScreenTimeout());
					editor.putString("serverName", prof.getRemote());
					editor.putString("support", wn.getSupportEmail());
					editor.commit();
				} else {
					broadcastLaunchStatus(STATUS_FAILED);
				}
			} else {
				broadcastLaunchStatus(STATUS_TOO_MANY_AUTH_FAILURES);
			}
		} else {
			logger.e("Launcher canceled by user");
			new OpenVpnLogger(this).e("Launcher cancelled by user");
			broadcastLaunchStatus(STATUS_CANCELED);
		}
	}

	private void broadcastLaunchStatus(String status) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LAUNCHER);
		intent.putExtra(ACTION_LAUNCHER_EXTRA, status);
		sendBroadcast(intent);
	}
	
	/**
	 * Resolves a class by its name; returns null if it cannot be found.
	 */
	private static Class<?> getClassByName(String clazz) {
		Class<?> cls = null;
		try {
			cls = Class.forName(clazz);
		} catch (ClassNotFoundException e) {
		}
		return cls;
	}
}
