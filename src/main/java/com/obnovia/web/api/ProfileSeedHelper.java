/*
 * Lets subclasses supply a URL seed string for a given context.
 */
package com.obnovia.web.api;

import android.content.Context;

public abstract class ProfileSeedHelper {
	
	public abstract String getUrlSeed(Context context);
}
