/*
 * Keeps the app's settings in the private SharedPreferences file "_PREFERENCES", which
 * ConfigurationManager and BootReceiver also read. setupInitialSettings seeds default values once,
 * and the getters after it each read a single key with its own fallback for when that key is
 * absent. The authentication failure counter is raised by a read-increment-write in setAuthFailure
 * and reset by clearAuthFailure, while isAuthFailure and getRetryCount read it. The class also
 * checks whether OpenVpnService is among the running services, and reads the installed version
 * name, which isUpgrading compares with the stored one.
 */
package com.obnovia.web.api;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obnovia.web.core.OpenVpnService;

public class SetupHelper
{
    /**
     * Writes the defaults only when the "firstLaunch" flag is false or absent, then sets that flag
     * to true. A second call therefore changes nothing, even with a different launcherClass or
     * profileUrlSeed. The batch is saved with apply, which writes to disk in the background,
     * whereas the setters below use commit and write before returning.
     */
    public static void setupInitialSettings(Context context, String launcherClass, String profileUrlSeed)
    {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        boolean firstLaunch = settings.getBoolean("firstLaunch" , false);
        if (!firstLaunch) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("licenseAccepted", false);
            editor.putBoolean("batterySaver", true);
            editor.putBoolean("captivePortal", true);
            editor.putBoolean("credentials", false);
            editor.putBoolean("firstLaunch", true);
            editor.putString("support", "support@helpdesk.example");

            editor.putString("launcherClass", launcherClass);
            // A profile date of 0 records no download yet, so ConfigurationManager fetches the
            // file when the server's Last-Modified is later than this or when no cached file
            // exists.
            editor.putLong("profileDate", 0);
            editor.putString("profileLoc", profileUrlSeed);
            String profileTempName = "profile.ovpn";
            // The key "profile.ovpn" holds the name of the local cache file for the downloaded
            // profile, which getProfile and ConfigurationManager read back.
            editor.putString("profile.ovpn", profileTempName);
            editor.putInt("bytecount", 10);
            editor.putInt("screenTimeout", 60000);
            editor.putInt("authFailure", 0);
            // getMaxRetryCount falls back to 11 only when this key is absent, so after seeding it
            // returns 300.
            editor.putInt("authFailureMax", 300);
            // The cached state is a key into OpenVpnService.getStatusMap, as the service stores it.
            editor.putString("appConnectionStatus", "DISCONNECTED");

            // Storing the version at setup lets isUpgrading detect a later install whose version
            // name differs.
            String version_name = getAppVersion(context);
            editor.putString("appVersion", version_name);
            editor.apply();
        }
    }

    static public boolean hasCredentials(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        return settings.getBoolean("credentials" , false);
    }

    static public void setEulaAccepted(Context context ,
                                       boolean accepted)
    {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("licenseAccepted", accepted);
        editor.commit();
    }

    static public boolean isEulaAccepted(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                            Context.MODE_PRIVATE);
        return settings.getBoolean("licenseAccepted" , false);
    }

    static public boolean isFirstLaunch(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                            Context.MODE_PRIVATE);
        // The flag is true once setupInitialSettings has written its defaults and false before
        // that.
        return settings.getBoolean("firstLaunch" , false);
    }

    static public boolean isUpgrading(Context context)
    {
        // When no version was stored, the default is the current version and the result is false;
        // a stored "1.2" with "1.3" installed gives true.
        String version_name = getAppVersion(context);
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        String version = settings.getString("appVersion" , version_name);
        return !version_name.equals(version);
    }


    static public String getUsername(Context context) {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        String username = settings.getString("username" , "Username");
        return username;
    }

    static public String getServer(Context context) {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        String server = settings.getString("serverName" , "server");
        // Keeps only the text before the first space, so a stored "vpn1 (EU)" yields "vpn1"; a
        // name whose first character is a space is returned whole.
        if (server.indexOf(" ") > 0) {
            server = server.substring(0, server.indexOf(" "));
        }
        return server;
    }

    static public String getProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES" ,
                                                                  Context.MODE_PRIVATE);
        String profile = settings.getString("profile.ovpn" , "profile");
        return profile;
    }

    static public boolean isAuthFailure(Context context) {
        // Any nonzero count counts as a failure; setAuthFailure raises the count and
        // clearAuthFailure resets it.
        return getRetryCount(context) != 0;
    }

    static public int getRetryCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES" ,
                                                                  Context.MODE_PRIVATE);
        int retryCount = settings.getInt("authFailure" , 0);
        return retryCount;
    }

    static public int getMaxRetryCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        int retryCount = settings.getInt("authFailureMax" , 11);
        return retryCount;
    }

    static public void setAuthFailure(Context context) {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        // Read, increment and commit are separate steps; a stored 2 becomes 3, and with no stored
        // value the first call writes 1.
        int authFailure = settings.getInt("authFailure" , 0);
        authFailure++;

        SharedPreferences.Editor edit = settings.edit();
        edit.putInt("authFailure" , authFailure);
        edit.commit();
    }

    static public String getCachedConnectionState(Context context) {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        // Falls back to "DISCONNECTED" when nothing was cached, the same value that
        // setupInitialSettings seeds.
        String state = settings.getString("appConnectionStatus" , "DISCONNECTED");
        return state;
    }

    static public void setCachedConnectionState(Context context, String connectionState) {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("appConnectionStatus" , connectionState);
        edit.commit();
    }

    static public void clearAuthFailure(Context context) {
        SharedPreferences settings = context.getSharedPreferences("_PREFERENCES",
                                                                  Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt("authFailure" , 0);
        edit.commit();
    }

    static public boolean isServiceRunning(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, and a match needs the exact class name of
        // OpenVpnService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OpenVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    static public String getAppVersion(Context context)
    {
        // Stays the empty string when the package manager cannot find this app's own package.
        String version = "";
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName() , 0);
            version = pInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
        }
        return version;
    }
}
