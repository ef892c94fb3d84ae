/*
 * Returns the profile URL seed stored in the profile_url_seed string resource of the given
 * context.
 */
package com.obnovia.web.ui;

import android.content.Context;

import com.obnovia.web.R;
import com.obnovia.web.api.ProfileSeedHelper;

public class ProfileSeed extends ProfileSeedHelper {

	@Override
	public String getUrlSeed(Context context) {
		return context.getString(R.string.profile_url_seed);
	}

}
