/*
 * Supplies ACRA with its report sender: each create call builds a new ACRAPostSender from the
 * given configuration and ignores the context.
 */
package com.obnovia.web.acra;

import android.content.Context;
import android.support.annotation.NonNull;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class ACRAPostSenderFactory implements ReportSenderFactory {

	@NonNull
	@Override
	public ReportSender create(@NonNull Context context, @NonNull ACRAConfiguration config) {
		return new ACRAPostSender(config);
	}

}
