/*
 * Each test starts a Java VPN server from stubs/server, serves a profile pointing at it, stores
 * credentials, and drives LauncherActivity and OpenVpnService through Robolectric with local
 * sockets and the VpnService builder shadowed. A receiver records every state broadcast in order.
 * await polls a condition while idling the main looper, where the service's receiver and pause
 * task run, while the management and engine threads run for real.
 */
package com.obnovia.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovia.web.R;
import com.obnovia.web.api.SetupHelper;
import com.obnovia.web.ui.CredentialsActivity;
import com.obnovia.web.ui.LauncherActivity;
import com.obnovia.web.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * The launch and the VPN service against the engine and server stand-ins (stubs/). The test names
 * stay short: Robolectric names the cache dir, which holds the management socket, after them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnBuilder.class })
public class OpenVpnServiceTest {
	// Shared by the other core tests for their loopback URLs.
	static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
	private final Application app = RuntimeEnvironment.getApplication();
	// Copy-on-write so await and the assertions can read the list while states are still being
	// added.
	private final List<String> states = new CopyOnWriteArrayList<>();
	private Process server;
	private HttpServer web;
	// Read each time a profile is served, so a value set before launch, as in the portal test,
	// reaches the profile.
	private volatile String webnode = "enable-captive-portal no\n";
	private ServiceController<OpenVpnService> service;

	/** Serves the profile on loopback with the given Last-Modified time. */
	static HttpServer serveProfile(Supplier<String> profile, long lastModified) throws Exception {
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", exchange -> {
			byte[] body = profile.get().getBytes();
			// Last-Modified is written in RFC 1123 form in UTC.
			if (lastModified != 0) // 0: no Last-Modified header
				exchange.getResponseHeaders().add("Last-Modified",
						java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
								java.time.Instant.ofEpochMilli(lastModified).atZone(java.time.ZoneOffset.UTC)));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		web.start();
		return web;
	}

	@Before
	public void setUp() throws Exception {
		// The shadow statics outlive a test, so each one starts from empty calls, no failure and
		// no sent descriptor.
		ShadowVpnBuilder.calls.clear();
		ShadowVpnBuilder.fail = false;
		ShadowLocalSocket.sentDescriptors = null;
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/VpnServer.java", "0", "10.8.0.0/24", "10.20.30.5/24", "alice:secret").start();
		// The second space-separated word of the server's first output line is taken as its port.
		String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[1];
		// The default webnode turns the captive-portal check off so connections are not held at
		// WAIT.
		web = serveProfile(() -> "client\nremote " + HOST + " " + port + "\n<webnode>\n" + webnode + "</webnode>\n",
				System.currentTimeMillis());
		SetupHelper.setupInitialSettings(app, LauncherActivity.class.getCanonicalName(),
				"http://" + HOST + ":" + web.getAddress().getPort() + "/profile.ovpn");
		// bytecount 1 asks for byte counts every second, so the connect test sees traffic soon.
		settings().edit().putString("username", "alice").putString("password", "secret")
				.putBoolean("credentials", true).putBoolean("licenseAccepted", true).putInt("bytecount", 1).commit();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(".status"));
			}
		}, new IntentFilter(OpenVpnService.ACTION_SERVICE_STATUS));
	}

	@After
	public void tearDown() {
		if (service != null) {
			// Destroying runs shutdownVpn, which asks the engine to exit before the server goes
			// away.
			service.destroy();
		}
		server.destroy();
		web.stop(0);
	}

	private SharedPreferences settings() {
		return app.getSharedPreferences("_PREFERENCES", Context.MODE_PRIVATE);
	}

	/** Approves the consent as the system dialog would and runs the service the launcher started. */
	private void launch(Intent launcherIntent) {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launcherIntent).setup().get();
		ShadowActivity shadow = shadowOf(launcher);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Draining the started activities leaves only later ones, such as the credentials screen
		// in retry or none in maxAuth, for getNextStartedActivity.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the consent screen
		}
		Intent start = shadowOf(app).getNextStartedService();
		// create registers the service's receiver and startCommand runs startVpn, which starts the
		// management thread.
		service = Robolectric.buildService(OpenVpnService.class, start).create().startCommand(0, 1);
	}

	// Polls every 50 ms for up to 30 s, treating null and false as not yet; idling the main looper
	// delivers queued broadcasts and handler tasks, and a timeout fails with the states seen so
	// far.
	private <T> T await(Supplier<T> value) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		T result;
		while ((result = value.get()) == null || Boolean.FALSE.equals(result)) {
			assertTrue("timed out; states " + states, System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	private void awaitState(String state) throws InterruptedException {
		await(() -> states.contains(state));
	}

	/** From MainActivity with stored credentials through the launcher, engine and server. */
	@Test
	public void connect() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity starts the launcher by itself, so the test waits for that start.
		Intent launcherIntent = await(() -> shadowOf(main).getNextStartedActivity());
		assertEquals(LauncherActivity.class.getName(), launcherIntent.getComponent().getClassName());
		launch(launcherIntent);
		awaitState("CONNECTED");

		assertEquals("CONNECTED", SetupHelper.getCachedConnectionState(app));
		TextView status = main.findViewById(R.id.textStatus);
		await(() -> status.getText().toString().equals("Connected"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is the service's NOTIFICATION_ID.
		await(() -> "Connected".equals(shadowOf(shadowOf(nm).getNotification(1)).getContentText()));
		// the tunnel: address and normalized route from the server, blocked apps kept out
		assertEquals(Arrays.asList("address 10.8.0.2/24", "route 10.20.30.0/24", "disallow com.android.vending",
				"establish"), ShadowVpnBuilder.calls);
		// A descriptor was attached to the OPENTUN answer.
		assertNotNull(ShadowLocalSocket.sentDescriptors);
		OpenVpnLogger log = ReflectionHelpers.getField(service.get(), "mVpnLogger");
		// Both counts rise only once BYTECOUNT reports arrive over the connected tunnel.
		await(() -> log.getIn() > 0 && log.getOut() > 0);
		assertEquals("CONNECTED", log.getStateString());
	}

	/** A wrong password asks for credentials; the new ones connect. */
	@Test
	public void retry() throws Exception {
		// The server rejects this password, so the engine reports a verification failure.
		settings().edit().putString("password", "wrong").commit();
		launch(null);
		Intent ask = await(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(CredentialsActivity.class.getName(), ask.getComponent().getClassName());
		// One failure gives retry count 1, below the default maximum, so the credentials screen
		// opens.
		assertEquals(1, SetupHelper.getRetryCount(app));
		CredentialsActivity credentials = Robolectric.buildActivity(CredentialsActivity.class, ask).setup().get();
		assertEquals(View.VISIBLE, credentials.findViewById(R.id.tvAuthFailre).getVisibility());
		((EditText) credentials.findViewById(R.id.etPassword)).setText("secret");
		// The service holds back the engine's next Need 'Auth' until its receiver gets
		// ACTION_CREDENTIALS_CHANGED, so CONNECTED shows the new password went through that path.
		credentials.findViewById(R.id.buttonLogin).performClick();
		awaitState("CONNECTED");
	}

	/** At the auth failure maximum the service stops. */
	@Test
	public void maxAuth() throws Exception {
		// With a maximum of 1 the first failure leaves retry count 1, not below 1, so the service
		// stops rather than asking.
		settings().edit().putString("password", "wrong").putInt("authFailureMax", 1).commit();
		launch(null);
		awaitState("DISCONNECTED");
		assertEquals(1, SetupHelper.getRetryCount(app));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	/** Stopping the service ends the engine and reports DISCONNECTED. */
	@Test
	public void stop() throws Exception {
		launch(null);
		awaitState("CONNECTED");
		Process engine = ReflectionHelpers.getField(service.get(), "mProcess");
		// destroy runs shutdownVpn, which sends SIGTERM and waits up to 5000 ms for the engine.
		service.destroy();
		service = null;
		awaitState("DISCONNECTED");
		assertFalse(engine.isAlive());
		assertEquals("DISCONNECTED", SetupHelper.getCachedConnectionState(app));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// stopForeground(true) in onEngineExit removes the notification.
		await(() -> shadowOf(nm).size() == 0);
	}

	/** An interface that cannot be made is answered with cancel. */
	@Test
	public void noTun() throws Exception {
		// establish returns null, so OPENTUN is answered with cancel after BIND_ERROR, and the
		// engine then exits.
		ShadowVpnBuilder.fail = true;
		launch(null);
		awaitState("DISCONNECTED");
		assertTrue(states.contains("BIND_ERROR"));
		assertFalse(states.contains("CONNECTED"));
	}

	/** A closed captive portal keeps the engine on hold and reports WAIT. */
	@Test
	public void portal() throws Exception {
		// An empty webnode leaves captivePortal at its default, on.
		webnode = "";
		launch(null);
		awaitState("WAIT");
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// A second later WAIT is still the only state: the next probe is 10000 ms away and the
		// hold is never released.
		assertEquals(Arrays.asList("WAIT"), states);
	}

	/** Screen off pauses after the timeout with the battery saver on, screen on resumes. */
	@Test
	public void battery() throws Exception {
		launch(null);
		awaitState("CONNECTED");
		// batterySaver is off, so the coming screen-off posts no pause even though the timeout is
		// 1000 ms.
		settings().edit().putBoolean("batterySaver", false).putInt("screenTimeout", 1000).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(states.contains("RECONNECTING"));

		settings().edit().putBoolean("batterySaver", true).commit();
		// The pause task is now posted with the 1000 ms timeout, and the paused main looper clock
		// keeps it pending through the 500 ms sleep.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		assertFalse(states.contains("RECONNECTING"));
		// Advancing the looper clock by 1000 ms runs the pause, and SIGUSR1 makes the engine
		// reconnect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		awaitState("RECONNECTING");
		states.clear();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// While paused the HOLD after the restart is not released, so no CONNECTED follows.
		assertFalse(states.contains("CONNECTED"));
		// Screen on cancels any pending pause and resumes, whose hold release lets the engine
		// connect again.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		awaitState("CONNECTED");
	}
}
