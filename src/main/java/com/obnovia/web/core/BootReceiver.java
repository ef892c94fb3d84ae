/*
 * Reacts to the boot-completed broadcast by starting the launcher activity whose class name
 * setupInitialSettings stored under "launcherClass". It uses a fixed default when that key is
 * absent or the name does not resolve to a class. Other broadcast actions are ignored.
 */
package com.obnovia.web.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver
{
    private static final String DEFAULT_LAUNCHER = "com.obnovia.web.ui.LauncherActivity";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(Intent.ACTION_BOOT_COMPLETED.equals(action))
        {
            L.getInstance().d(action);
            Intent webSaasIntent = new Intent(Intent.ACTION_MAIN);

            String launcherClass = DEFAULT_LAUNCHER;
            SharedPreferences settings = context.getSharedPreferences("_PREFERENCES", Context.MODE_PRIVATE);
            if(settings != null)
            {
                launcherClass = settings.getString("launcherClass", launcherClass);
            }
            else
            {
                L.getInstance().e("Unable to obtain shared preferences for APP");
            }

            L.getInstance().d("Class is: " + launcherClass);
            Class<?> launcher = getLauncherClass(launcherClass);
            // A stored name that no longer resolves falls back to the default launcher.
            webSaasIntent.setClass(context, launcher != null ? launcher : getLauncherClass(DEFAULT_LAUNCHER));
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's non-Activity
            // context, and EXCLUDE_FROM_RECENTS keeps the started task out of the recent-apps
            // list.
            webSaasIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(webSaasIntent);
        }
    }

    /**
     * Returns null instead of throwing when the class cannot be loaded.
     */
    private Class<?> getLauncherClass(String clazz)
    {
        Class<?> c = null;
        try {
            c = Class.forName(clazz);
        } catch (ClassNotFoundException e) {
        }
        return c;
    }


}
