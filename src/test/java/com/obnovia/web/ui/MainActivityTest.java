/*
 * Walks MainActivity through its start paths under Robolectric. A first launch shows the EULA and
 * continues only once it is accepted; later launches go straight on, and a credential check then
 * starts CredentialsActivity or LauncherActivity. Other tests cover the status text driven by the
 * cached state and service broadcasts, the settings entries, a refused VPN consent that closes
 * both activities, and ServiceRunningActivity's dialog. Starts that happen off the main thread are
 * polled for with awaitStarted.
 */
package com.obnovia.web.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obnovia.web.R;
import com.obnovia.web.api.LauncherHelper;
import com.obnovia.web.api.SetupHelper;
import com.obnovia.web.core.OpenVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Waits for the activity that the credential check starts on its own thread. */
	static Intent awaitStarted(Activity activity) throws InterruptedException {
		// Up to 200 polls 25 ms apart, about 5 seconds in all, before the test fails.
		for (int i = 0; i < 200; i++) {
			// Each call takes the next intent off the queue, so the starts must be consumed in the
			// order they happened.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no activity started");
	}

	private void acceptedWithCredentials() {
		SetupHelper.setupInitialSettings(app, LauncherActivity.class.getCanonicalName(), "http://localhost/");
		// Setting both flags directly skips the EULA and the login screen.
		app.getSharedPreferences("_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putBoolean("licenseAccepted", true).putBoolean("credentials", true).commit();
	}

	@Test
	public void firstLaunchShowsTheEulaAndConnectAcceptsIt() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(SetupHelper.isFirstLaunch(main));
		// With nothing cached, the state reads DISCONNECTED.
		assertEquals("DISCONNECTED", SetupHelper.getCachedConnectionState(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.eula).getVisibility());
		WebView eula = main.findViewById(R.id.webviewEula);
		assertTrue(shadowOf(eula).getLastLoadData().data.contains("End User License Agreement"));
		Button connect = main.findViewById(R.id.buttonConnect);
		// Connect stays disabled until the agree box is ticked.
		assertFalse(connect.isEnabled());
		((CheckBox) main.findViewById(R.id.checkBoxAgree)).setChecked(true);
		assertTrue(connect.isEnabled());

		connect.performClick();
		assertEquals(View.GONE, main.findViewById(R.id.eula).getVisibility());
		assertTrue(SetupHelper.isEulaAccepted(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
		// The credential check runs on its own thread, so the start is polled for rather than read
		// once.
		Intent credentials = awaitStarted(main);
		assertEquals(CredentialsActivity.class.getName(), credentials.getComponent().getClassName());
		assertTrue(credentials.getBooleanExtra(main.getPackageName() + ".startService", false));
	}

	@Test
	public void backOnTheEulaDeclinesAndCloses() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View eula = main.findViewById(R.id.webviewEula);
		// Robolectric's WebView does not pass keys on to its listener, so the listener is called
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(eula, "mListenerInfo"),
				"mOnKeyListener");
		// A true result means the back key was consumed. Declining leaves the EULA unaccepted and
		// finishes the activity.
		assertTrue(keys.onKey(eula, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(SetupHelper.isEulaAccepted(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void laterLaunchSkipsTheEulaAndStartsTheLauncher() throws Exception {
		acceptedWithCredentials();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.eula).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
		// With the EULA accepted and credentials stored, the check goes straight to the launcher.
		assertEquals(LauncherActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
	}

	@Test
	public void showsTheStateAndOpensSettings() throws Exception {
		acceptedWithCredentials();
		SetupHelper.setCachedConnectionState(app, "CONNECTING");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launcher start is consumed first, so the later polls see only the settings starts.
		awaitStarted(main);
		TextView status = main.findViewById(R.id.textStatus);
		// The cached CONNECTING state is shown as Connecting before any broadcast arrives.
		assertEquals("Connecting", status.getText().toString());
		app.sendBroadcast(new Intent(OpenVpnService.ACTION_SERVICE_STATUS).putExtra(".status", "CONNECTED"));
		// The broadcast is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Connected", status.getText().toString());

		main.findViewById(R.id.buttonSettings).performClick();
		assertEquals(PreferencesActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
		// PopupMenu serves only to supply a Menu that onCreateOptionsMenu can fill.
		Menu menu = new PopupMenu(main, status).getMenu();
		assertTrue(main.onCreateOptionsMenu(menu));
		// The menu's settings entry must start PreferencesActivity, just as the button does.
		assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
		assertEquals(PreferencesActivity.class.getName(), awaitStarted(main).getComponent().getClassName());
		main.findViewById(R.id.buttonOk).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void refusedConsentToastsAndCloses() throws Exception {
		acceptedWithCredentials();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Built on its own, the launcher first asks for VPN consent with startActivityForResult,
		// and the test answers that request with a cancel.
		Intent consent = shadowOf(launcher).getNextStartedActivityForResult().intent;
		shadowOf(launcher).receiveResult(consent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The cancel is broadcast with STATUS_CANCELED in the launcher extra, and both activities
		// are expected to finish.
		assertEquals(LauncherHelper.STATUS_CANCELED,
				shadowOf(app).getBroadcastIntents().get(0).getStringExtra(LauncherHelper.ACTION_LAUNCHER_EXTRA));
		assertEquals("The VPN launch was canceled", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void serviceRunningActivityShowsTheDialogOnlyWhileTheServiceRuns() {
		ServiceRunningActivity notRunning = Robolectric.buildActivity(ServiceRunningActivity.class).setup().get();
		// With no service running, the activity forwards to MainActivity and closes.
		assertEquals(MainActivity.class.getName(), shadowOf(notRunning).getNextStartedActivity().getComponent().getClassName());
		assertTrue(notRunning.isFinishing());

		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, OpenVpnService.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The shadowed ActivityManager now lists OpenVpnService as running.
		shadowOf(am).setServices(Collections.singletonList(info));
		SetupHelper.setCachedConnectionState(app, "CONNECTED");
		ActivityController<ServiceRunningActivity> controller = Robolectric.buildActivity(ServiceRunningActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// shown again (rotation): the restored dialog is the only one
		ServiceRunningActivity running = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, running.getSupportFragmentManager().getFragments().size());
		View dialog = running.getSupportFragmentManager().findFragmentByTag("fragment_service_running").getView();
		assertNotNull(dialog);
		// The dialog's status text comes from the cached CONNECTED state.
		assertEquals("Connected", ((TextView) dialog.findViewById(R.id.textStatus)).getText().toString());
		dialog.findViewById(R.id.buttonOk).performClick();
		assertTrue(running.isFinishing());
	}
}
