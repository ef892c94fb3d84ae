/*
 * Fetches a combined profile file from a URL kept in preferences, caches it in app storage, and
 * splits it into a VPN part and a web node part. loadConfiguration reads the URL, the cache file
 * name and the last download date from "_PREFERENCES", then runs UrlLoader. It parses the text
 * before "<webnode>" with VpnProfile and the text inside the webnode tags with WebNodeProfile.
 * UrlLoader downloads only when the server's Last-Modified is newer than the stored date or no
 * cache file exists, and it falls back to the cache on network errors.
 */
package com.obnovia.web.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public final class ConfigurationManager
{
    public static final String DOWNLOAD_URL  = "https://download.provider.example/static/mobilevpn/profile.ovpn";
    private VpnProfile mVpnProfile;
    private WebNodeProfile mWebNodeProfile;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    private ConfigurationManager()
    {
    }

    public VpnProfile getVpnProfile()
    {
        return mVpnProfile;
    }
    public WebNodeProfile getWebNodeProfile()
    {
        return mWebNodeProfile;
    }

    /**
     * Returns a manager even when the URL is malformed, in which case both profiles stay null, so
     * callers should check what the getters return.
     */
    static public ConfigurationManager loadConfiguration(Context context)
    {
        ConfigurationManager cm = new ConfigurationManager();

        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES", Context.MODE_PRIVATE);
        String profileLoc = settings.getString("profileLoc" ,DOWNLOAD_URL);
        String profile = settings.getString("profile.ovpn", "profile.ovpn");
        long profileDate = settings.getLong("profileDate", 0);
        try
        {
            URL url = new URL(profileLoc);
            UrlLoader ldr = cm.new UrlLoader();
            // load blocks until the download thread finishes, so the response is complete here; it
            // is the empty string when both the download and the cache fail.
            String response = ldr.load(context , url, profile , profileDate);
            L.getInstance().d(response);
            cm.mVpnProfile = VpnProfile.parseConfig(getVpnProfile(response));
            cm.mWebNodeProfile = WebNodeProfile.parseWebNodeProfile(getWebNodeProfile(response));
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            // Resetting profileDate to 0 makes the next load download again whenever the server
            // sends any Last-Modified date.
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("profileDate" , 0);
            editor.commit();
        }
        return cm;
    }

    static String getVpnProfile(String profile)
    {
        String s = "";
        try
        {
            // Takes the text before the first "<webnode>"; with no such tag, indexOf gives -1,
            // substring throws, and the result is the empty string.
            s = profile.substring(0, profile.indexOf("<webnode>"));
        }
        catch (StringIndexOutOfBoundsException e)
        {

        }
        return s;
    }

    static String getWebNodeProfile(String profile)
    {
        String s = "";
        try
        {
            int n1 = profile.indexOf("<webnode>");
            int n2 = profile.indexOf("</webnode>");
            // Skips past the 9-character "<webnode>" tag, so "a<webnode>xy</webnode>" gives "xy";
            // a missing open or close tag leaves an index of -1 and yields the empty string.
            if (n1 >= 0)
                n1 += 9; // Tag Length Don't forget to change if tag is changed
            s = profile.substring(n1, n2);
        }
        catch (StringIndexOutOfBoundsException e)
        {
        }
        return s;
    }

    /**
     * Does the network and file work for one load call. load writes its fields before the thread
     * starts and reads them after join, and the join makes the thread's writes visible to the
     * caller.
     */
    class UrlLoader implements Runnable
    {
        Context mContext;
        URL mUrl;
        String mFileName;
        String mResponse;
        long   lastDate;

        String load(Context context , URL url , String fileName , long date )
        {
            mContext = context;
            mUrl = url;
            mFileName = fileName;
            mResponse = "";
            lastDate = date;
            Thread t = new Thread(this);
            try
            {
                t.start();
                t.join();
            }
            catch (InterruptedException e)
            {
            }
            return mResponse;
        }

        @Override
        public void run()
        {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) mUrl.openConnection();
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.connect();
                // A missing Last-Modified header gives 0, which is never greater than a stored
                // date, so the cached file is used, unless there is no cached file yet.
                long downloadDate = urlConnection.getHeaderFieldDate("Last-Modified", 0);

                // Example: a stored date of 0 with a later server date downloads, while equal
                // dates with a cache file present reuse the cache.
                if (downloadDate > lastDate || !isResponseCached()) {

                    BufferedReader ins = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = ins.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    ins.close();
                    mResponse = sb.toString();
                    if (storeResponse()) {
                        SharedPreferences settings = mContext.getSharedPreferences("_PREFERENCES", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // The server date is saved only after the body is read and cached. A later
                        // run with the same Last-Modified reads the cached file.
                        editor.putLong("profileDate", downloadDate);
                        editor.commit();
                    }
                }
                else
                {
                    mResponse = loadResponse();
                }

            } catch (SocketTimeoutException e) {
                L.getInstance().w("Timeout in downloadFile(): error is: " + e.getLocalizedMessage());
                // On a timeout or another I/O error the cached copy is used if present; otherwise
                // mResponse keeps the empty string set in load.
                if (isResponseCached())
                    mResponse = loadResponse();
            } catch (IOException e) {
                L.getInstance().w("IOException: " + e.getLocalizedMessage());
                if (isResponseCached())
                    mResponse = loadResponse();
                e.printStackTrace();
            } catch (Exception e) {
                // Other exceptions leave mResponse as the empty string, with no cache fallback.
                L.getInstance().w(e.getLocalizedMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        String loadResponse()
        {
            InputStreamReader fis;
            StringBuffer fileContent = new StringBuffer("");
            try
            {
                // Decoded with the default charset that storeResponse encodes with.
                fis = new InputStreamReader(mContext.openFileInput(mFileName));


                int ch = 0;
                try
                {
                    // Reads one char at a time; an I/O error mid-read keeps the characters read so
                    // far, and a missing file gives the empty string.
                    while (( ch = fis.read()) != -1)
                        fileContent.append((char)ch);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally
                {
                    try {
                        fis.close();
                    } catch (IOException e) {}
                }
            }
            catch (FileNotFoundException e1)
            {
                e1.printStackTrace();
            }
            return fileContent.toString();
        }

        boolean isResponseCached()
        {
            File fle = mContext.getFileStreamPath(mFileName);
            // The file lives in the app's private files directory, where openFileInput and
            // openFileOutput also work.
            return fle.exists() && fle.isFile() && fle.canRead();
        }

        /**
         * Returns false when the cache file could not be written whole.
         */
        boolean storeResponse()
        {
            FileOutputStream fos;

            try
            {
                // MODE_PRIVATE replaces any earlier cache file instead of appending to it.
                fos = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
                try {
                    fos.write(mResponse.getBytes());
                    fos.close();
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }
}
