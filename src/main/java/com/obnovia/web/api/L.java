/*
 * Routes every log call to Android's Log under one tag, with one shared instance handed out as
 * ILogger. Each call is reduced to an integer level, and a switch turns that level into error,
 * warning or info output. Levels outside 0–6 are dropped.
 */
package com.obnovia.web.api;

import android.util.Log;

import com.obnovia.web.core.ILogger;

public class L implements ILogger {

	/**
	 * The Constant TAG.
	 */
	public static final String TAG = "obnovia.web.api";

	/** The singleton instance. */
	private static final L instance = new L();

	/** The log mask. */
	private int logMask = 3;

	/**
	 * Get the singleton instance.
	 * 
	 * @return the instance
	 */
	public static ILogger getInstance() {
		return instance;
	}

	/**
	 * Hidden constructor.
	 */
	private L() {
	}

	/**
	 * Changes only the level used by the log overloads that take no level. The d, e, i, v and w
	 * calls pass fixed levels, so this value does not filter them. Its starting value of 3 makes
	 * log(msg) write as an error.
	 */
	@Override
	public void setLogMask(int level) {
		logMask = level;
	}

	@Override
	public void log(String msg) {
		log(logMask, msg);
	}

	@Override
	public void log(String msg, Throwable tr) {
		log(logMask, msg, tr);
	}

	/**
	 * Levels 0-3 are logged as errors, 4 as warnings, 5-6 as info;
	 * any other level is not logged.
	 */
	@Override
	public void log(int level, String msg) {
		switch (level) {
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

	@Override
	public void log(int level, String msg, Throwable tr) {
		switch (level) {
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
	 * Level 7 falls to the switch's default branch, so d and v write nothing; for example, d("x")
	 * calls log(7, "x") and no output appears.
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

	/**
	 * Level 6 reaches the 5–6 case and writes with Log.i.
	 */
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
