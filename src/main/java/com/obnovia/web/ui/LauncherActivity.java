/*
 * Binds LauncherHelper to this app by naming CredentialsActivity and this class as the credentials
 * and launcher activities, and takes the profile URL from ProfileSeed's string resource.
 */
package com.obnovia.web.ui;

import android.os.Bundle;

import com.obnovia.web.api.LauncherHelper;

public class LauncherActivity extends LauncherHelper {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getCredentialsClassName() {
		return CredentialsActivity.class.getCanonicalName();
	}

	@Override
	protected String getLauncherClassName() {
		return LauncherActivity.class.getCanonicalName();
	}

	@Override
	protected String getProfileUrl() {

		ProfileSeed seed = new ProfileSeed();
		return seed.getUrlSeed(this);
	}

}
