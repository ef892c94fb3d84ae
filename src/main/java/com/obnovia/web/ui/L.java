/*
 * Singleton ILogger that writes to the Android log under one fixed tag, mapping numeric priorities
 * to error, warning or info output. The log overloads without a priority use logMask, which starts
 * at 3 and can be changed through setLogMask. The shortcut methods pass fixed priorities: e uses
 * 3, w uses 4, i uses 6, and d and v use 7.
 */
package com.obnovia.web.ui;

import android.util.Log;

import com.obnovia.web.core.ILogger;

public class L implements ILogger {
	public static final String TAG = "obnovia.web.ui";

	final private static L instance = new L();

	/**
	 * Priority used by log(msg) and log(msg, tr); the default 3 sends those calls to Log.e.
	 */
	private int logMask = 3;

	public static ILogger getInstance() {
		return instance;
	}

	/**
	 * The private constructor keeps the static instance as the only one.
	 */
	private L() {

	}

	@Override
	public void setLogMask(int priority) {
		logMask = priority;
	}

	@Override
	public void log(String msg) {
		log(logMask, msg);

	}

	@Override
	public void log(String msg, Throwable tr) {
		log(logMask, msg, tr);
	}

	// Levels 0-3 go to error, 4 to warning, 5-6 to info; anything else is not logged.
	@Override
	public void log(int priority, String msg) {
		switch (priority) {
		case 0:
		case 1:
		case 2:
		case 3:
			Log.e(TAG, msg);
			break;
		case 4:
			Log.w(TAG, msg);
			break;
		case 5:
		case 6:
			Log.i(TAG, msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the same priority mapping as the two-argument form, passing the throwable through so
	 * its stack trace is logged.
	 */
	@Override
	public void log(int priority, String msg, Throwable tr) {
		switch (priority) {
		case 0:
		case 1:
		case 2:
		case 3:
			Log.e(TAG, msg, tr);
			break;
		case 4:
			Log.w(TAG, msg, tr);
			break;
		case 5:
		case 6:
			Log.i(TAG, msg, tr);
			break;
		default:
			break;
		}
	}

	/**
	 * Priority 7 matches no case in log, so d and v produce no output.
	 */
	@Override
	public void d(String msg) {
		log(7, msg);
	}

	@Override
	public void d(String msg, Throwable tr) {
		log(7, msg, tr);

	}

	@Override
	public void e(String msg) {
		log(3, msg);

	}

	@Override
	public void e(String msg, Throwable tr) {
		log(3, msg, tr);

	}

	@Override
	public void i(String msg) {
		log(6, msg);

	}

	@Override
	public void i(String msg, Throwable tr) {
		log(6, msg, tr);

	}

	@Override
	public void v(String msg) {
		log(7, msg);

	}

	@Override
	public void v(String msg, Throwable tr) {
		log(7, msg, tr);
	}

	@Override
	public void w(String msg) {
		log(4, msg);

	}

	@Override
	public void w(String msg, Throwable tr) {
		log(4, msg, tr);

	}

}
