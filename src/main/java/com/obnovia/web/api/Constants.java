/*
 * Holds the name of the shared preferences file and the key strings the helpers read and write
 * there, plus the profile file name.
 */
package com.obnovia.web.api;

public class Constants {

	public static final String APP_ABOUT_KEY = "about";
	/**
	 * CredentialsHelper keeps an int failure counter under this key and resets it to 0 when the
	 * password-reset link is opened.
	 */
	public static final String APP_AUTH_FAILURE_KEY = "authFailure";
	public static final String APP_BATTERY_SAVER_KEY = "batterySaver";
	public static final String APP_BYTECOUNT_KEY = "bytecount";
	public static final String APP_CAPTIVE_PORTAL_KEY = "captivePortal";
	/**
	 * Holds a boolean: set to true when a login leads to launching the service, and false after a
	 * password reset.
	 */
	public static final String APP_CREDENTIALS_PROVIDED_KEY = "credentials";
	public static final String APP_FIRST_LAUNCH_KEY = "firstLaunch";
	public static final String APP_ONLINE_HELP_KEY = "onlineHelp";
	public static final String APP_LICENSE_ACCEPTED_KEY = "licenseAccepted";
	public static final String APP_LOG_ENABLED_KEY = "loggingState";
	/**
	 * Used as the SharedPreferences file name, not as a key, and opened in private mode.
	 */
	public static final String APP_PREFERENCES = "_PREFERENCES";
	public static final String APP_PROFILE_DATE_KEY = "profileDate";
	public static final String APP_PROFILE_LOC_KEY = "profileLoc";
	public static final String APP_PROFILE_NAME = "profile.ovpn";
	public static final String APP_PROFILE_SERVER_KEY = "serverName";
	public static final String APP_SCREEN_TIMEOUT_KEY = "screenTimeout";
	public static final String APP_SSID_SET = "ssidSet";
	public static final String APP_SSID_SET_WHITELISTED = "ssidWhitelisted";
	public static final String APP_SUPPORT_KEY = "support";
	public static final String APP_VERSION_KEY = "appVersion";
	public static final String APP_AUTH_FAILURE_MAX_KEY = "authFailureMax";
	public static final String APP_CONNECTION_STATUS = "appConnectionStatus";
	public static final String APP_LAUNCHER_CLASS = "launcherClass";
	

}
