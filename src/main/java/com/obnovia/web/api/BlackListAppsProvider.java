/*
 * Returns the blocked_apps string array resource, read from the given context's resources on each
 * call.
 */
package com.obnovia.web.api;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obnovia.web.R;

public class BlackListAppsProvider {

    public static String[] getBlackListApps(@NonNull Context context) {
        return context.getResources().getStringArray(R.array.blocked_apps);
    }
}
