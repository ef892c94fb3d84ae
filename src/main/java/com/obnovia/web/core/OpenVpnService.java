/*
 * Starting the service puts it in the foreground and starts a management thread, which binds a
 * filesystem socket in the cache dir, launches the engine and reads its notifications line by
 * line. EngineWatcher logs the engine's output on a third thread and calls onEngineExit when the
 * process ends. Replies go through the synchronized send, which the management thread and the
 * main-thread receiver (credentials, screen off and on) both use. The object's monitor also guards
 * the credential flags and carries the waits in shutdownVpn and releaseHold, which onEngineExit
 * ends with notifyAll after clearing mRunning.
 */
package com.obnovia.web.core;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.obnovia.web.R;
import com.obnovia.web.api.BlackListAppsProvider;
import com.obnovia.web.api.CredentialsHelper;
import com.obnovia.web.api.NotificationHelper;
import com.obnovia.web.api.SetupHelper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;

/**
 * Runs the VPN engine and drives it over its management socket. Each engine state is cached,
 * broadcast on ACTION_SERVICE_STATUS under ".status" and shown in the notification.
 */
public class OpenVpnService extends VpnService implements IServiceControl, Runnable {

	public static final String ACTION_SERVICE_STATUS = "com.obnovia.web.SERVICE_STATUS";
	private static final String LAUNCHER_EXTRA = ".launcherClass";
	private static final String CREDENTIALS_EXTRA = ".credentialsClass";
	private static final String MANAGEMENT_SOCKET = "mgmtsocket";
	/**
	 * Used by startForeground and by every notify in setState, so each state update replaces the
	 * one notification.
	 */
	private static final int NOTIFICATION_ID = 1;
	/** How long to wait before probing a closed captive portal again. */
	private static final long PORTAL_PROBE_INTERVAL = 10000;
	/** How long the engine gets to exit on SIGTERM when the service is destroyed. */
	private static final long ENGINE_EXIT_TIMEOUT = 5000;

	private final ILogger logger = L.getInstance();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OpenVpnLogger mVpnLogger;
	private NotificationHelper mNotifications;
	private HashMap<String, String> mStatusMap;
	private String mLauncherClass;
	private String mCredentialsClass;

	/**
	 * The engine process, the three sockets and the output stream are set by the management thread
	 * and cleared or closed in onEngineExit.
	 */
	private Process mProcess;
	private LocalSocket mBoundSocket;
	private LocalServerSocket mServerSocket;
	private LocalSocket mSocket;
	private OutputStream mOut;
	/**
	 * Collects the IFCONFIG address and ROUTE entries until OPENTUN takes it and clears it.
	 */
	private Builder mBuilder;
	/**
	 * True from startVpn until onEngineExit; volatile because the main, management and engine
	 * threads all read it.
	 */
	private volatile boolean mRunning = false;
	/**
	 * Set by pause and resume on the main thread and read by the management thread when a HOLD
	 * arrives.
	 */
	private volatile boolean mPaused = false;
	/**
	 * This flag and mPasswordPending are only touched under the object's monitor, since the
	 * management thread and the main-thread receiver both change them.
	 */
	private boolean mAwaitingCredentials = false;
	private boolean mPasswordPending = false;

	private final Runnable mPauseTask = new Runnable() {
		@Override
		public void run() {
			pause();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (CredentialsHelper.ACTION_CREDENTIALS_CHANGED.equals(action)) {
				onCredentialsChanged();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// The settings are read on every screen-off, so a changed batterySaver or
				// screenTimeout applies from the next one.
				SharedPreferences settings = getSettings();
				if (settings.getBoolean("batterySaver", false)) {
					// With no stored timeout the pause comes 60000 ms after the screen goes off.
					mHandler.postDelayed(mPauseTask, settings.getInt("screenTimeout", 60000));
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// Cancelling the pending task means a screen-off shorter than the timeout never
				// pauses.
				mHandler.removeCallbacks(mPauseTask);
				if (mPaused) {
					resume();
				}
			}
		}
	};

	/**
	 * Builds the intent that starts this service; the class names are the ones the service hands
	 * to CredentialsHelper.askForCredentials after an auth failure.
	 */
	public static Intent getServiceLaunchIntent(Context context, String launcherClass, String credentialsClass) {
		Intent intent = new Intent(context, OpenVpnService.class);
		// The keys carry the package name as prefix, so the launcher extra is the package name
		// followed by ".launcherClass"; onStartCommand builds the same keys.
		String prefix = context.getPackageName();
		intent.putExtra(prefix + LAUNCHER_EXTRA, launcherClass);
		intent.putExtra(prefix + CREDENTIALS_EXTRA, credentialsClass);
		return intent;
	}

	/**
	 * Maps each engine state name, and DISCONNECTED, to its display text.
	 */
	public static HashMap<String, String> getStatusMap(Context context) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("CONNECTING", context.getString(R.string.OVPNSTATE_CONNECTING));
		map.put("WAIT", context.getString(R.string.OVPNSTATE_WAIT));
		map.put("AUTH", context.getString(R.string.OVPNSTATE_AUTH));
		map.put("GET_CONFIG", context.getString(R.string.OVPNSTATE_GET_CONFIG));
		map.put("ASSIGN_IP", context.getString(R.string.OVPNSTATE_ASSIGN_IP));
		map.put("ADD_ROUTES", context.getString(R.string.OVPNSTATE_ADD_ROUTES));
		map.put("CONNECTED", context.getString(R.string.OVPNSTATE_CONNECTED));
		map.put("RECONNECTING", context.getString(R.string.OVPNSTATE_RECONNECT));
		map.put("EXITING", context.getString(R.string.OVPNSTATE_EXITTING));
		map.put("BIND_ERROR", context.getString(R.string.OVPNSTATE_BIND_ERROR));
		map.put("DISCONNECTED", context.getString(R.string.OVPNSTATE_DISCONNECTED));
		return map;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotifications = new NotificationHelper(this);
		mStatusMap = getStatusMap(this);
		IntentFilter filter = new IntentFilter(CredentialsHelper.ACTION_CREDENTIALS_CHANGED);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String prefix = getPackageName();
			mLauncherClass = intent.getStringExtra(prefix + LAUNCHER_EXTRA);
			mCredentialsClass = intent.getStringExtra(prefix + CREDENTIALS_EXTRA);
		}
		if (!mRunning) {
			startVpn();
		}
		// Without an intent the class names from an earlier start are kept, and a start while
		// running only refreshes them. START_NOT_STICKY keeps the system from recreating the
		// service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The pending pause is dropped and the receiver removed first, so neither can send to the
		// engine while shutdownVpn waits for it to exit.
		mHandler.removeCallbacks(mPauseTask);
		unregisterReceiver(mReceiver);
		shutdownVpn();
		super.onDestroy();
	}

	@Override
	public void startVpn() {
		mRunning = true;
		// A new logger per start, so byte counts and state string begin afresh.
		mVpnLogger = new OpenVpnLogger(this);
		// The notification first shows the last cached state; mStatusMap gives null for a state it
		// does not hold.
		startForeground(NOTIFICATION_ID, mNotifications.buildNotification(getString(R.string.app_name),
				mStatusMap.get(SetupHelper.getCachedConnectionState(this))));
		new Thread(this, "management").start();
	}

	@Override
	public void stopVpn() {
		stop();
	}

	/**
	 * Asks the engine to exit and waits for it; an engine that does not exit in time is killed.
	 */
	@Override
	public void shutdownVpn() {
		// Captured before stopVpn so the process can still be destroyed after onEngineExit has
		// run.
		Process process = mProcess;
		stopVpn();
		if (process != null) {
			try {
				synchronized (this) {
					// The remaining time is recomputed after each wake-up: woken after 2000 ms,
					// the loop waits the other 3000 ms. It ends early once onEngineExit clears
					// mRunning and calls notifyAll.
					long end = System.currentTimeMillis() + ENGINE_EXIT_TIMEOUT;
					for (long left = ENGINE_EXIT_TIMEOUT; mRunning && left > 0; left = end - System.currentTimeMillis()) {
						wait(left);
					}
				}
			} catch (InterruptedException ignore) {
			}
			// Called after the wait whether the engine exited or the 5000 ms ran out.
			process.destroy();
		}
	}

	@Override
	public void stop() {
		// Once the management connection is up the engine is asked to exit by SIGTERM; before that
		// only destroying the process can stop it.
		if (mOut != null) {
			send("signal SIGTERM");
		} else if (mProcess != null) {
			mProcess.destroy();
		}
	}

	@Override
	public void reconnect() {
		send("signal SIGUSR1");
	}

	@Override
	public void pause() {
		mPaused = true;
		// hold on comes first so the restart that SIGUSR1 causes stops at a HOLD, which
		// processLine leaves held while mPaused is true.
		send("hold on");
		send("signal SIGUSR1");
	}

	@Override
	public void resume() {
		mPaused = false;
		// Clearing mPaused before the release lets the next HOLD after it be released again.
		send("hold release");
	}

	/**
	 * Listens on the management socket that android.conf names, starts the engine and holds the
	 * management dialogue until the engine closes it.
	 */
	@Override
	public void run() {
		try {
			File socket = new File(getCacheDir(), MANAGEMENT_SOCKET);
			// A socket file left from an earlier run would make bind fail.
			socket.delete();
			mBoundSocket = new LocalSocket();
			mBoundSocket.bind(new LocalSocketAddress(socket.getAbsolutePath(),
					LocalSocketAddress.Namespace.FILESYSTEM));
			mServerSocket = new LocalServerSocket(mBoundSocket.getFileDescriptor());

			// The engine starts only after the socket listens, since android.conf names this
			// cacheDir/mgmtsocket path for the engine to connect to.
			mProcess = new ProcessBuilder(ProfileManager.buildOpenVpnArgv(this)).redirectErrorStream(true).start();
			new Thread(new EngineWatcher(mProcess), "engine").start();

			// Blocks until the engine connects; only then is mOut set, and send drops commands
			// before that.
			mSocket = mServerSocket.accept();
			mOut = mSocket.getOutputStream();
			// state on turns on the STATE notifications that drive setState; bytecount sets the
			// seconds between BYTECOUNT reports, 10 unless stored.
			send("state on");
			send("bytecount " + getSettings().getInt("bytecount", 10));
			BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
			String line;
			// The loop ends when the engine closes the connection or onEngineExit closes the
			// sockets.
			while ((line = in.readLine()) != null) {
				processLine(line);
			}
		} catch (IOException e) {
			logger.e("management: " + e.getLocalizedMessage(), e);
			// With no process no EngineWatcher exists to call onEngineExit, so the service ends
			// here; otherwise the watcher does it when the engine exits.
			if (mProcess == null) {
				onEngineExit();
			}
		}
	}

	private void processLine(String line) {
		logger.d("management: " + line);
		// Lines without a leading > or a colon, such as replies to commands, are only logged.
		if (!line.startsWith(">") || line.indexOf(':') < 0) {
			return;
		}
		// For ">HOLD:Waiting" the command is HOLD and the argument "Waiting"; the first colon
		// splits them.
		String command = line.substring(1, line.indexOf(':'));
		String argument = line.substring(line.indexOf(':') + 1);
		if (command.equals("HOLD")) {
			// A paused VPN stays on hold until resume() releases it.
			if (!mPaused) {
				releaseHold();
			}
		} else if (command.equals("STATE")) {
			// The state name is the second comma field, so "x,CONNECTED,SUCCESS" gives CONNECTED.
			setState(argument.split(",")[1]);
		} else if (command.equals("REMOTE")) {
			send("remote ACCEPT");
		} else if (command.equals("PASSWORD")) {
			processPassword(argument);
		} else if (command.equals("NEED-OK")) {
			processNeedOk(argument);
		} else if (command.equals("BYTECOUNT")) {
			String[] count = argument.split(",");
			// The argument holds two comma-separated counts, handed to the logger as received and
			// sent bytes.
			mVpnLogger.updateByteCount(Long.parseLong(count[0]), Long.parseLong(count[1]));
		} else if (command.equals("FATAL")) {
			mVpnLogger.e(argument);
		} else if (command.equals("LOG")) {
			mVpnLogger.log(argument);
		}
	}

	/**
	 * With the captive-portal check on, the hold is released only once the probe finds the portal
	 * open; until then WAIT is shown and the probe runs again at an interval.
	 */
	private void releaseHold() {
		// The check is on unless captivePortal is stored as false, which a profile's webnode part
		// can do.
		if (getSettings().getBoolean("captivePortal", true)) {
			CaptivePortalBase probe = new CaptivePortalMicrosoft();
			probe.dryRunAsync();
			// This blocks the management thread, so no other engine line is read until the portal
			// opens or the service stops.
			while (mRunning && !probe.isPortalOpen()) {
				setState("WAIT");
				try {
					synchronized (this) {
						// notifyAll in onEngineExit ends this wait early, and the cleared mRunning
						// then ends the loop without a release.
						wait(PORTAL_PROBE_INTERVAL);
					}
				} catch (InterruptedException e) {
					return;
				}
				probe.dryRunAsync();
			}
		}
		if (mRunning) {
			send("hold release");
		}
	}

	private void processPassword(String argument) {
		// Each verification failure is recorded; with retry count 1 and maximum 1 the service
		// stops instead of asking again.
		if (argument.startsWith("Verification Failed")) {
			SetupHelper.setAuthFailure(this);
			if (SetupHelper.getRetryCount(this) < SetupHelper.getMaxRetryCount(this)) {
				synchronized (this) {
					// Set before the credentials screen starts, so the next Need 'Auth' is held
					// back rather than answered with the rejected password.
					mAwaitingCredentials = true;
				}
				CredentialsHelper.askForCredentials(this, mCredentialsClass,
						Intent.FLAG_ACTIVITY_NEW_TASK, mLauncherClass);
			} else {
				stopVpn();
			}
		} else if (argument.startsWith("Need 'Auth'")) {
			synchronized (this) {
				// A credentials change that arrived first has already cleared the flag, and the
				// request is answered at once.
				if (mAwaitingCredentials) {
					mPasswordPending = true;
					return;
				}
			}
			sendCredentials();
		}
	}

	private void onCredentialsChanged() {
		synchronized (this) {
			// Clearing the flag lets later requests through; credentials are sent here only when a
			// request was held back.
			mAwaitingCredentials = false;
			if (!mPasswordPending) {
				return;
			}
			mPasswordPending = false;
		}
		sendCredentials();
	}

	private void sendCredentials() {
		SharedPreferences settings = getSettings();
		// Missing values go out as empty strings, escaped by LineParser for the engine's quoting.
		send("username 'Auth' " + LineParser.escape(settings.getString("username", "")));
		send("password 'Auth' " + LineParser.escape(settings.getString("password", "")));
	}

	/**
	 * IFCONFIG and ROUTE go into the VpnService.Builder, OPENTUN establishes the interface and hands
	 * its descriptor to the engine with the answer.
	 */
	private void processNeedOk(String argument) {
		int start = argument.indexOf('\'') + 1;
		String name = argument.substring(start, argument.indexOf('\'', start));
		String[] msg = argument.substring(argument.indexOf("MSG:") + 4).split(" ");
		String answer = "ok";
		try {
			if (name.equals("IFCONFIG")) {
				CIDRIP address = new CIDRIP(msg[0], msg[1]);
				getBuilder().addAddress(InetAddress.getByName(address.mIp), address.nLen);
			} else if (name.equals("ROUTE")) {
				CIDRIP route = new CIDRIP(msg[0], msg[1]);
				route.normalize();
				getBuilder().addRoute(InetAddress.getByName(route.mIp), route.nLen);
			} else if (name.equals("OPENTUN")) {
				// an opened interface is answered by openTun, together with its descriptor
				answer = openTun() ? null : "cancel";
			}
		} catch (IOException | IllegalArgumentException e) {
			// An unresolvable address or one the builder rejects cancels the step, which the
			// engine takes as failure.
			logger.e("needok " + name + ": " + e.getLocalizedMessage());
			answer = "cancel";
		}
		// OPENTUN success is already answered inside openTun, so nothing more is sent.
		if (answer != null) {
			send("needok '" + name + "' " + answer);
		}
	}

	private boolean openTun() throws IOException {
		Builder builder = getBuilder();
		// Cleared before use so the next IFCONFIG and ROUTE answers, after a reconnect for
		// example, start a new builder.
		mBuilder = null;
		builder.setSession(getString(R.string.app_name));
		for (String app : BlackListAppsProvider.getBlackListApps(this)) {
			try {
				// A listed package that is not installed is logged and skipped; the others are
				// still excluded.
				builder.addDisallowedApplication(app);
			} catch (PackageManager.NameNotFoundException e) {
				logger.w("Not installed: " + app);
			}
		}
		ParcelFileDescriptor tun = builder.establish();
		// A null interface is reported as BIND_ERROR and processNeedOk answers cancel.
		if (tun == null) {
			setState("BIND_ERROR");
			return false;
		}
		// Holding the monitor that send also takes keeps any other command from carrying the
		// descriptor; it is attached for this one write and then cleared.
		synchronized (this) {
			mSocket.setFileDescriptorsForSend(new FileDescriptor[] { tun.getFileDescriptor() });
			send("needok 'OPENTUN' ok");
			mSocket.setFileDescriptorsForSend(null);
		}
		// The service's copy is closed once the descriptor has gone to the engine.
		tun.close();
		return true;
	}

	private Builder getBuilder() {
		if (mBuilder == null) {
			mBuilder = new Builder();
		}
		return mBuilder;
	}

	private void setState(String state) {
		// Each state is cached, broadcast, kept in the logger and shown in the notification, in
		// this order.
		SetupHelper.setCachedConnectionState(this, state);
		Intent intent = new Intent(ACTION_SERVICE_STATUS);
		intent.putExtra(".status", state);
		sendBroadcast(intent);
		mVpnLogger.updateStateString(state);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, mNotifications.buildNotification(getString(R.string.app_name),
				mStatusMap.get(state)));
	}

	/**
	 * Synchronized so commands from the main thread and the management thread are never
	 * interleaved on the stream.
	 */
	private synchronized void send(String command) {
		// Without a connection, before the engine connects or after it exits, the command is
		// logged and dropped.
		if (mOut == null) {
			logger.w("Not connected to the engine: " + command);
			return;
		}
		try {
			// Each command is one newline-terminated line in the platform's default charset.
			mOut.write((command + "\n").getBytes());
			mOut.flush();
		} catch (IOException e) {
			logger.e("send: " + e.getLocalizedMessage());
		}
	}

	private SharedPreferences getSettings() {
		return getSharedPreferences("_PREFERENCES", MODE_PRIVATE);
	}

	private void onEngineExit() {
		// Closing the sockets unblocks an accept or readLine still waiting on the management
		// thread.
		for (Closeable c : new Closeable[] { mSocket, mServerSocket, mBoundSocket }) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (IOException ignore) {
			}
		}
		setState("DISCONNECTED");
		// Removing the notification with the foreground state; the test checks that none is left.
		stopForeground(true);
		stopSelf();
		synchronized (this) {
			// The flags are reset and waiters woken under the monitor, so shutdownVpn and
			// releaseHold see mRunning false when they wake.
			mRunning = false;
			mPaused = false;
			mOut = null;
			notifyAll();
		}
	}

	/**
	 * Logs what the engine prints and ends the service once the engine has exited.
	 */
	private class EngineWatcher implements Runnable {
		private final Process mEngine;

		EngineWatcher(Process engine) {
			mEngine = engine;
		}

		@Override
		public void run() {
			try {
				// The process was started with redirectErrorStream, so this one stream carries
				// both its output and its errors.
				BufferedReader out = new BufferedReader(new InputStreamReader(mEngine.getInputStream()));
				String line;
				while ((line = out.readLine()) != null) {
					logger.i("engine: " + line);
				}
				// Reading to the end first, then waiting, so onEngineExit runs only after the
				// process has ended or the wait fails.
				mEngine.waitFor();
			} catch (IOException | InterruptedException e) {
				logger.e("engine: " + e.getLocalizedMessage());
			}
			onEngineExit();
		}
	}
}
