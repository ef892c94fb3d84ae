/*
 * Profiles come from OpenVpnServiceTest.serveProfile on loopback. The tests trace which
 * Last-Modified times replace the cached profile, a first load with no header, a full launch with
 * the VPN consent approved, and the refusal at the auth failure limit.
 */
package com.obnovia.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.obnovia.web.api.LauncherHelper;
import com.obnovia.web.api.SetupHelper;
import com.obnovia.web.ui.LauncherActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/**
 * The profile rules that the launch rests on: Last-Modified, the cached copy and the split into
 * the VPN and webnode parts.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {
	/**
	 * Two remotes, a ca block and a webnode block whose three lines the launch turns into
	 * settings.
	 */
	private static final String PROFILE = "client\nremote vpn1.vendor.example 1194\nremote vpn2.vendor.example 443\n"
			+ "<ca>\nCERT\n</ca>\n<webnode>\nenable-captive-portal no\nscreen-timeout 30000\nemail-log help@vendor.example\n</webnode>\n";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file OpenVpnService reads its settings from.
	 */
	private final SharedPreferences settings = app.getSharedPreferences("_PREFERENCES", Context.MODE_PRIVATE);

	/**
	 * Points profileLoc at a server for this one profile and returns the first remote of what
	 * loads; the server stops even when the load throws.
	 */
	private String load(String profile, long lastModified) throws Exception {
		HttpServer web = OpenVpnServiceTest.serveProfile(() -> profile, lastModified);
		try {
			settings.edit().putString("profileLoc", "http://" + OpenVpnServiceTest.HOST + ":"
					+ web.getAddress().getPort() + "/profile.ovpn").commit();
			return ConfigurationManager.loadConfiguration(app).getVpnProfile().getRemote();
		} finally {
			web.stop(0);
		}
	}

	@Test
	public void newerProfileIsDownloadedAndCachedElseTheCacheIsUsed() throws Exception {
		// Nothing is cached yet, so the profile is downloaded, its time 2000000000000 stored as
		// profileDate and its text saved as profile.ovpn.
		assertEquals("vpn1.vendor.example 1194", load(PROFILE, 2000000000000L));
		assertEquals(2000000000000L, settings.getLong("profileDate", 0));
		assertEquals(PROFILE, new String(Files.readAllBytes(app.getFileStreamPath("profile.ovpn").toPath())));
		// not newer: the cached copy
		assertEquals("vpn1.vendor.example 1194", load(PROFILE.replace("vpn1", "old"), 1000000000000L));
		assertEquals("vpn1.vendor.example 1194", load(PROFILE.replace("vpn1", "same"), 2000000000000L));
		// unreachable: the cached copy
		settings.edit().putString("profileLoc", "http://" + OpenVpnServiceTest.HOST + ":1/profile.ovpn").commit();
		assertEquals("vpn1.vendor.example 1194", ConfigurationManager.loadConfiguration(app).getVpnProfile().getRemote());
	}

	@Test
	public void firstLoadDownloadsTheProfileWhenTheServerSendsNoLastModified() throws Exception {
		// 0 makes serveProfile send no Last-Modified; with no cache the profile is still
		// downloaded.
		assertEquals("vpn1.vendor.example 1194", load(PROFILE, 0));
	}

	@Test
	public void launchWritesTheConfigCopiesTheEngineAndStoresTheWebnodeSettings() throws Exception {
		HttpServer web = OpenVpnServiceTest.serveProfile(() -> PROFILE, System.currentTimeMillis());
		try {
			SetupHelper.setupInitialSettings(app, LauncherActivity.class.getCanonicalName(), "http://"
					+ OpenVpnServiceTest.HOST + ":" + web.getAddress().getPort() + "/profile.ovpn");
			ShadowActivity launcher = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get());
			// RESULT_OK answers the activity the launcher started for a result as the consent
			// screen approving the VPN.
			launcher.receiveResult(launcher.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		} finally {
			web.stop(0);
		}
		assertEquals(OpenVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(LauncherHelper.STATUS_LAUNCHED,
				shadowOf(app).getBroadcastIntents().get(0).getStringExtra(LauncherHelper.ACTION_LAUNCHER_EXTRA));
		String conf = new String(Files.readAllBytes(new File(app.getCacheDir(), "android.conf").toPath()));
		// The management line names the cacheDir/mgmtsocket path that OpenVpnService.run binds.
		assertTrue(conf.startsWith("# Enables connection to GUI\nmanagement " + app.getCacheDir() + "/mgmtsocket unix\n"));
		assertTrue(conf.contains("remote vpn1.vendor.example 1194\nremote vpn2.vendor.example 443\n"));
		// The ca block is written back with an extra empty line before its end tag.
		assertTrue(conf.contains("<ca>\nCERT\n\n</ca>\n"));
		// The webnode part never reaches the engine's config.
		assertFalse(conf.contains("webnode"));
		// The engine binary is copied into the cache dir as pievpn and made executable.
		assertTrue(new File(app.getCacheDir(), "pievpn").canExecute());
		// From the webnode lines: enable-captive-portal no, screen-timeout 30000 and the email-log
		// address as support.
		assertFalse(settings.getBoolean("captivePortal", true));
		assertEquals(30000, settings.getInt("screenTimeout", 0));
		assertEquals("help@vendor.example", settings.getString("support", null));
		// getServer gives the first remote's host without its port.
		assertEquals("vpn1.vendor.example", SetupHelper.getServer(app));
	}

	@Test
	public void launchAtTheAuthFailureMaximumReportsTooManyFailures() {
		// 11 stored failures is treated as the maximum, so the launch reports that and starts no
		// service.
		settings.edit().putInt("authFailure", 11).commit();
		ShadowActivity launcher = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get());
		launcher.receiveResult(launcher.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals(LauncherHelper.STATUS_TOO_MANY_AUTH_FAILURES,
				shadowOf(app).getBroadcastIntents().get(0).getStringExtra(LauncherHelper.ACTION_LAUNCHER_EXTRA));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
