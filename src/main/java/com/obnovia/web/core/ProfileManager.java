package com.obnovia.web.core;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

public class ProfileManager {
	private final static String MINIVPN = "minivpn";
	private final static String NOPIEVPN = "nopievpn";
	private final static String PIEVPN = "pievpn";
	public final static String OVPNCONFIGFILE = "android.conf";
	
	
	
	/**
	 * API 21 and up uses the PIE binary, 16 to 20 the non-PIE one, older the minivpn binary. The
	 * same name is used for the asset and the cached file.
	 */
	public static String ExeVPN() {
		String exe = MINIVPN;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				exe = PIEVPN;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			exe = NOPIEVPN;
		}
		
		return exe;
	}
	
	/**
	 * Reads raw resource to the buffer
	 * 
	 * @return resource file represented by the buffer
	 */
	public static String getProfile(Context context, int resource){
		// The first line of the resource is skipped and the rest joined without line breaks:
		// header, a, b gives "ab".
	    String line;
	    StringBuilder sb = new StringBuilder();

	    try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resource)))) {
	    	// skip the first line
	    	br.readLine();
	    	while (( line = br.readLine()) != null) {
	    		sb.append(line);
	    	}
		} catch (IOException e) {
			L.getInstance().e(e.getLocalizedMessage());
		}
	    return sb.toString();
	}
	
	/**
	 * Generates command arguments for Native layer of OpenVPN library
	 * 
	 * @return command line arguments pointing to the executable and the configuration file
	 */
	public static String[] buildOpenVpnArgv(Context context) {
		// These paths must match where generateMiniVpn copies the binary and saveConfigFile writes
		// the config.
		File cacheDir = context.getCacheDir();
		String exePath = cacheDir.getAbsolutePath() + "/" + ExeVPN();
		String confPath = cacheDir.getAbsolutePath() + "/" + OVPNCONFIGFILE;
		
		Vector<String> args = new Vector<String>();
		args.add(exePath);
		args.add("--config");
		args.add(confPath);  
		args.add("--script-security");
		args.add("0");
		
		return args.toArray(new String[args.size()]);
	}

	/**
	 * Raw resource copy to the cache directory
	 * 
	 * @param dst - destination path
	 * @param in - raw resource input stream
	 */
	public static void copyProfile(String dst, InputStream in) {
		// Overwrites dst and closes in once copying ends; errors are only reported to L.
		try (in; OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[1024];  
			int len;  
			while((len = in.read(buf)) > 0){  
				out.write(buf, 0, len);  
			}  
		} catch (FileNotFoundException e) {
			L.getInstance().e(e.getLocalizedMessage());
		} catch (IOException e) {
			L.getInstance().e(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Copies file to the cache directory 
	 * 
	 * @param src - Source path
	 * @param dst - Destination path
	 */
	public static void copyProfile(String dst, String src) {
		// Same copy as the stream overload, reading from the file at src.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[1024];  
			int len;  
			while((len = in.read(buf)) > 0){  
				out.write(buf, 0, len);  
			}  
		} catch (FileNotFoundException e) {
			L.getInstance().e(e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			L.getInstance().e(e.getLocalizedMessage());
		}
	}
	
    /**
     * Copies distributed with the application VPN binary file to the cache space of device from Application Assets
     * 
     * @param context Application context is required to access necessary directories
     * @return true if copied successfully and false if could not be copied
     */
	public static boolean generateMiniVpn(Context context) {
		
		// Copies only when the cached binary is missing or not executable; an existing executable
		// file is reused as is.
		File mvpnout = new File(context.getCacheDir(), ExeVPN());
		if( ! mvpnout.exists() || !mvpnout.canExecute()) {
			InputStream mvpn = null;
			// Writes to the log file only when the logging preference is set.
			OpenVpnLogger log = new OpenVpnLogger(context);
				
			try {
				try {
					// Asset name is the binary name plus the primary ABI, for example
					// pievpn.armeabi-v7a on API 21 and up.
					mvpn = context.getAssets().open(ExeVPN() + "." + Build.CPU_ABI);
				} catch(IOException e) {
					L.getInstance().e("Unable to access assets for architecture: " + Build.CPU_ABI);
					log.log("Unable to obtain architecture: " + Build.CPU_ABI);
					// Falls back to the secondary ABI; if that open also fails, the outer catch
					// returns false.
					mvpn = context.getAssets().open(ExeVPN() + "." + Build.CPU_ABI2);
				}
				// Both streams are closed when the copy ends, also on an error.
				try (InputStream asset = mvpn; FileOutputStream fs = new FileOutputStream(mvpnout)) {
					int cb;
					byte buf[] = new byte[4096];
					cb = mvpn.read(buf);
					while (cb > 0) {
						fs.write(buf, 0, cb);
						cb = mvpn.read(buf);
					}
				}
			
				// The copied file stays, but because it is not executable the next call copies it
				// again.
				if (!mvpnout.setExecutable(true)) {
					L.getInstance().e("Unable to set executable bit on " + ExeVPN());
					log.log("Unable to set executable bit on: " +  ExeVPN());
					return false;
				}
			} catch (IOException e) {
				L.getInstance().e(e.getLocalizedMessage());
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
}
