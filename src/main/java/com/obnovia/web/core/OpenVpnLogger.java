package com.obnovia.web.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends messages to a file in the app files directory, but only when the "loggingState"
 * preference was true at construction.
 */
public class OpenVpnLogger implements ILogger {
	public static final String LOG_FILE = "WebSaaS.log";
	
	private boolean logit = false;
	private int logMask = 3;
	private String stateMsg;
	private long bytesIn;
	private long bytesOut; 

	private Context mContext;
	
	/**
	 * OpenVpnLogger constructor
	 * 
	 * @param context Application context is required
	 */
	public OpenVpnLogger(Context context){
		// This goes to L at priority 7, which L does not write.
		L.getInstance().v("Context is: " + context);
		
		mContext = context;
		// Mask 7 is written by log(msg) but not by log(msg, tr), which has no case for 7.
		logMask = 7;
		
		SharedPreferences settings = context.getSharedPreferences("_PREFERENCES", Activity.MODE_PRIVATE);
		// Read once here; later changes to the preference do not affect this instance.
		logit = settings.getBoolean("loggingState", false);
	}

	public static String getLogFileName(Context context) {
		// The same fixed path for every instance, so all instances append to one file.
		return context.getFilesDir() + File.separator + LOG_FILE;
	}
	
	/**
	 * Updates VPN state message
	 * 
	 * @param msg new VPN state message
	 */
	public void updateStateString(String msg) {
		stateMsg = msg;
	}

	/**
	 * Updates number of received and sent bytes.
	 * 
	 * @param in number of received bytes
	 * @param out number of sent bytes
	 */
	public void updateByteCount(long in, long out) {
		bytesIn = in;
		bytesOut = out;
	}
	
	/**
	 * Returns number of received bytes
	 */
	public long getIn() {
		return bytesIn;
	}

	/**
	 * Returns number of sent bytes
	 */
	public long getOut() {
		return bytesOut;
	}

	/**
	 * Returns VPN state message
	 */
	public String getStateString() {
		return stateMsg;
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
		// Every priority from 0 to 7 is appended the same way; other values, a null message or
		// disabled logging write nothing.
		if (msg != null && logit) {
			switch( priority )
	    		{
	            		case 0:
	            		case 1:
	            		case 2:
	            		case 3:
	                		appendLog(msg);
	                		break;
	            		case 4:
	                		appendLog(msg);
	                		break;
	            		case 5:
	            		case 6:
	                		appendLog(msg);
	                		break;
	            		case 7:
	                		appendLog(msg);
	                		break;
	    		}
		}
	}

	@Override
	public void log(int priority, String msg, Throwable tr) {
		// tr is dereferenced here, so it must not be null.
		if (msg != null && logit) {
			// level 7 (debug, verbose) is not written here
			switch(priority) {
	            			case 0:
	            			case 1:
	            			case 2:
	            			case 3:
	        				appendLog(msg + " : " + tr.getLocalizedMessage());
	        			break;
	            			case 4:
	        				appendLog(msg + " : " + tr.getLocalizedMessage());
	        			break;
	        			case 5:
	        			case 6:
	        				appendLog(msg + " : " + tr.getLocalizedMessage());
	        			break;
			}
		}
	}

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
		
	/**
	 * A failed create is only reported to L; the File is returned anyway and the following write
	 * reports its own error.
	 */
	private File getLogName() {
		File logFile = new File(getLogFileName(mContext));
		
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				L.getInstance().e(e.getLocalizedMessage());
			}
		}
		
		return logFile;
	}
		
	private void appendLog(String msg) {
		File logFile = getLogName();
		
		// Opened in append mode and closed after every message, also after a failed write, so
		// each line is on disk once the call returns.
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
			buf.append(msg);
			buf.newLine();
		} catch (IOException e) {
			L.getInstance().e(e.getLocalizedMessage());
		}
	}
}
