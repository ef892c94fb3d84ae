package com.obnovia.web.core;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;

/**
 * Web Node specific business logic
 *
 */
public class WebNodeProfile {

	private final ILogger logger = L.getInstance();
	private HashMap<String, String> mWebNode = new HashMap<>();
	
	/**
	 * Inquires for Battery Saver Technology option
	 * 
	 * @return true if Battery Saver option is enabled and false otherwise 
	 */
	public boolean isBatterySaver() {
		// True when the option is missing or has no argument; any argument, such as battery-saver
		// no, gives false.
		String op = getOption("battery-saver");		
		return op.length() == 0;
	}
	
	/**
	 * Inquires for Logging to the verbose level option
	 * 
	 * @return true if Logging to the verbose level is enabled and false otherwise
	 */
	public boolean isLoggingEnabled() {
		// Same rule as isBatterySaver: missing or argument-less gives true.
		String op = getOption("enable-logging");
		return op.length() == 0;
	}
	
	/**
	 * Inquires for Captive Portal mechanism enabled option
	 * 
	 * @return true if Captive Portal mechanism is enabled and false otherwise
	 */
	public boolean isCaptivePortalEnabled() {
		// Same rule as isBatterySaver: missing or argument-less gives true.
		String op = getOption("enable-captive-portal");
		return op.length() == 0;
	}
	
	/**
	 * Inquires for screen timeout configured in mili-seconds
	 * 
	 * @return screen timeout in mili-seconds
	 */
	public int getScreenTimeout() {
		int timeout = 60000; // 60000 ms = 1 min by default
		
		// A missing or non-numeric value keeps the 60000 default; screen-timeout 30000 gives
		// 30000.
		String op = getOption("screen-timeout");
		
		try {
			timeout = Integer.parseInt(op);
		} catch(NumberFormatException | NullPointerException e) {
		}
		
		return timeout;
	}	
	
	/**
	 * Inquires for byte count
	 * 
	 * @return byte count
	 */
	public int getBytecount() {
		String op = getOption("bytecount");
		// Defaults to 10 when missing or not an integer; bytecount 5 gives 5.
		int nb = 10;
		
		try {
			nb = Integer.parseInt(op);
		} catch (NumberFormatException e) {
		}
		
		return nb;
	}
	
	/**
	 * Inquires for a support e-mail
	 * 
	 * @return e-mail
	 */
	public String getSupportEmail() {
		String op = getOption("email-log");
		
		if(op == null) {
			op = "";
		}
		
		return op;
	}
	
	/**
	 * Parses configuration profile from the String
	 * 
	 * @param profile - profile, represented as string
	 * @return configuration profile, represented by WebNodeProfile class object
	 */
	public static WebNodeProfile parseWebNodeProfile(String profile) {
		// Same line rules as VpnProfile; a later duplicate key replaces an earlier one, a parse
		// error returns null, and a null profile throws.
		WebNodeProfile wn = new WebNodeProfile();
		
		try {
			// getBytes() and InputStreamReader both use the platform default charset.
			InputStream is = new ByteArrayInputStream(profile.getBytes());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			
			while (true) {
				line = br.readLine();
				if (line == null) {
					break;
				}
	
				Vector<String> args = LineParser.parseLine(line);
	
				if (args.size() == 0) {
					continue;
				}
	
				if (args.get(0).startsWith("--")) {
					args.set(0, args.get(0).substring(2));
				}
	
				LineParser.checkInlineTag(args, br);
	
				String option = LineParser.getKey(args);
				String arg = LineParser.getArg(args);
				
				// put key-value pair into map
				wn.mWebNode.put(option, arg);
			}
		} catch (IOException e) {
			L.getInstance().d("IOException in parseConfig(): " + e.getLocalizedMessage());
		} catch (LineParser.ConfigParseErrorException e) {
			L.getInstance().e(e.getLocalizedMessage());
			return null;
		}
	
		return wn;
	}
	
	/**
	 * A missing key gives "", never null.
	 */
	private String getOption(String key) {
		String val;
		val = mWebNode.get(key);
		    	
		if (val == null) {
			logger.d("Options has no: " + key + " key. Returning empty value");
			val = "";
		}
		return val;
	}
}
