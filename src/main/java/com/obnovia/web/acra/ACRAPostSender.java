package com.obnovia.web.acra;

import android.support.annotation.NonNull;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.HttpSender;

/**
 * Posts each crash report as JSON to the configuration's formUri.
 */
public class ACRAPostSender extends HttpSender {

	public ACRAPostSender(@NonNull ACRAConfiguration config) {
		super(config, Method.POST, Type.JSON);
	}

}
