/*
 * Holds an OpenVPN client profile parsed from text and writes it back out as a configuration file.
 * The String form of parseConfig passes the text through a stream and a reader to the private
 * parser. That parser splits each line with LineParser, strips a leading --, folds inline <tag>
 * blocks, keeps remote lines in a list and puts every other option in a map, where a later value
 * replaces an earlier one. webnode lines go to WebNodeProfile and are not kept here. getConfigFile
 * emits fixed management and client directives, the remotes in order, the stored options and fixed
 * trailers. saveConfigFile writes that text to the cache path that ProfileManager passes to the
 * native process.
 */
package com.obnovia.web.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VpnProfile implements Serializable {
	private static final long serialVersionUID = -4457726884582652789L;
	
	private final ILogger logger = L.getInstance();
	/**
	 * Option name mapped to its space-joined arguments; each name holds one entry.
	 */
	private HashMap<String, String> mOptions = new HashMap<String, String>();
	/**
	 * Arguments of every remote line in file order, kept apart because remote may repeat.
	 */
	private ArrayList<String> mRemote = new ArrayList<String>();
	
	/**
	 * Gives the first remote, for example "host 1194"; with none it falls back to the map, which
	 * parsing never fills under remote, so the result is "".
	 */
	public String getRemote() {
		// remote lines are kept in mRemote, not in the options map
		return mRemote.isEmpty() ? getOption("remote") : mRemote.get(0);
	}
	
	public String getPort() {
		return getOption("port");
	}
	
	public String getCA() {
		return getOption("ca");
	}
	
	public String getKey() {
		return getOption("key");
	}
	
	public String getCert() {
		return getOption("cert");
	}
	
	/**
	 * Manually builds the configuration profile
	 * 
	 * @param context Application is required
	 * @return configuration profile
	 */
	public String getConfigFile(Context context) {
		File cacheDir = context.getCacheDir();
		StringBuilder conf = new StringBuilder();
		
		conf.append("# Enables connection to GUI\n");
        // The management interface listens on a unix socket file inside the cache directory.
        conf.append("management "+ cacheDir.getAbsolutePath() + File.separator + "mgmtsocket" + " unix\n");
        conf.append("management-client\n");
        conf.append("management-query-passwords\n");
        conf.append("management-hold\n\n");

        conf.append("suppress-timestamps\n");
        conf.append("management-query-remote\n");
        conf.append("auth-user-pass\n");

        conf.append("auth-retry interact\n");
        conf.append("resolv-retry 60\n");
        conf.append("client\n");
        
        for(String arg: mRemote) {
    			conf.append(String.format("remote %s\n", arg));
    		}
       
        // HashMap iteration order is not defined, so options come out in no fixed order; ca, key
        // and cert hold inline block text and are written back as <name> blocks.
        for(Map.Entry<String, String> entry: mOptions.entrySet()) {
        	String key = entry.getKey();
        	String value = entry.getValue();
        	
        	if (key.equals("ca")) {
        		conf.append(insertFieldData("ca", value));
        	} 
        	else if (key.equals("key")) {
        		conf.append(insertFieldData("key", value));
        	} 
        	else if (key.equals("cert")) {
        		conf.append(insertFieldData("cert", value));
        	} 
        	else {
        		conf.append(String.format("%s %s\n", key, value));
        	}
        }
       
        conf.append("nobind\n");
        conf.append("persist-tun\n");

		// The whole profile, inline key text included, goes to debug level, which L does not
		// write.
		logger.d("Using profile: " + conf.toString());
		
		return conf.toString();
	}
	
	/**
	 * Saves configuration file
	 * 
	 * @param context Application is required
	 */
	public void saveConfigFile(Context context) {
		try {
			String where = context.getCacheDir().getAbsolutePath() +  File.separator +  ProfileManager.OVPNCONFIGFILE;
			
			logger.d("Location: " + where);
			
			// FileWriter replaces any earlier file at this path.
			FileWriter conf = new FileWriter(where);
			try {
				conf.write(getConfigFile(context));
				conf.flush();
			} finally {
				// closed also when the write fails
				conf.close();
			}
		} catch (IOException e) {
			// Failures are only logged; the caller is not told the file may be missing or partial.
			logger.e(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Parses configuration profile from the String
	 * 
	 * @param config - profile, represented as string
	 * @return configuration profile, represented by VpnProfile class object
	 */
	public static VpnProfile parseConfig(String config) {
		VpnProfile profile = null;
		try {
			profile = parseConfig(new ByteArrayInputStream(config.getBytes("UTF8")));
		} catch (UnsupportedEncodingException e) {
			L.getInstance().e(e.getLocalizedMessage());
		}
		return profile;
	}
	
	private static VpnProfile parseConfig(InputStream in) {
		VpnProfile vpn = null;
		try {
			vpn = parseConfig(new InputStreamReader(in));
			in.close();
		} catch (FileNotFoundException e) {
			L.getInstance().e(e.getLocalizedMessage());
		} catch (IOException e) {
			L.getInstance().e(e.getLocalizedMessage());
		}
		
		return vpn;
	}
		
	private static VpnProfile parseConfig(Reader rd) {
		VpnProfile vpn = new VpnProfile();
	
		try {
			BufferedReader br = new BufferedReader(rd);
			String line;
	
			while (true) {
				line = br.readLine();
				if (line == null)
					break;
	
				// Empty lines and comment-only lines give no words and are skipped.
				Vector<String> args = LineParser.parseLine(line);
	
				if (args.size() == 0)
					continue;
	
				if (args.get(0).startsWith("--"))
					args.set(0, args.get(0).substring(2));
	
				// Must run before getKey and getArg, because it rewrites args for inline blocks
				// and reads further lines from br.
				LineParser.checkInlineTag(args, br);
	
				String option = LineParser.getKey(args);
				String arg = LineParser.getArg(args);
				
				// Only this name is matched without regard to case; remote and the map keys are
				// case-sensitive.
				if(option.equalsIgnoreCase("webnode")) {
					WebNodeProfile.parseWebNodeProfile(arg);
					continue;
				}
				
				// remote option can appear several times
				if(option.equals("remote")){
					vpn.mRemote.add(arg);
				}
				else {
					// put key-value pair into map
					vpn.mOptions.put(option, arg);
				}
			}
		} catch (IOException e) {
			// A read error ends parsing but still returns what was gathered so far, while a
			// quoting error drops the whole profile and returns null.
			L.getInstance().d("IOException in parseConfig(): " + e.getLocalizedMessage());
		} catch (LineParser.ConfigParseErrorException e) {
			L.getInstance().e(e.getLocalizedMessage());
			return null;
		}
	
		return vpn;
	}
	
	/**
	 * A missing key gives "" rather than null, so callers can test the length.
	 */
	private String getOption(String key) {
		String val;
		val = mOptions.get(key);
		    	
		if (val == null) {
			logger.d("Options has no: " + key + " key. Returning empty value");
			val = "";
		}
		return val;
	}
	
	private String insertFieldData(String key, String value) {
		// With key ca and value X this gives <ca>, X and </ca> on three lines; parsed inline text
		// already ends in a newline, so a blank line comes before the closing tag.
		String val = String.format("<%s>\n%s\n</%s>\n", key, value, key);
		return val;
	}
}
