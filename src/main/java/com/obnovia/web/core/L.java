/*
 * Sends messages to the Android log under one tag, choosing the level from a numeric priority: 0
 * to 3 are written as errors, 4 as warnings, 5 and 6 as info, and any other number is dropped.
 * getInstance hands out one shared instance. The level-named methods forward to the priority
 * overloads with a fixed number, and the overloads without a priority use the mask from
 * setLogMask, which starts at 3.
 */
package com.obnovia.web.core;

import android.util.Log;

/**
 * Simple default implementation of ILogger. It calls the native Android Logger.
 */
public final class L implements ILogger {
	public static final String TAG = "obnovia.web.core";
	
	private static final L instance = new L();
	/**
	 * Priority used by the log overloads that take none; with the start value 3 such messages come
	 * out as errors.
	 */
	private int logMask = 3;

	
	public static ILogger getInstance() {
		return instance;
	}
	
	private L() {
		logMask = 3;
	}

	@Override
	public void setLogMask(int mask) {
		logMask = mask;
	}

	@Override
	public void log(String msg) {
		log(logMask, msg);
	}

	@Override
	public void log(String msg, Throwable tr) {
		log(logMask, msg, tr);
	}

	@Override
	public void log(int priority, String msg) {
		if (msg == null) {
			// A null message is not passed on; a fixed debug note is logged in its place.
			Log.d(TAG, "passed null message");
		} 
		else {
			// levels above 6 (debug, verbose) are not written
			switch( priority )
	    		{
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
	    		}
		}
	}

	@Override
	public void log(int priority, String msg, Throwable tr) {
		// levels above 6 (debug, verbose) are not written
		switch(priority) {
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
		}
	}

	@Override
	public void d(String msg) {
		// Priority 7 matches no case in the switch, so d writes nothing, and v does the same.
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
