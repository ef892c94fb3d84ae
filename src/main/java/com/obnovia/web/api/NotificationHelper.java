/*
 * Builds status-bar notifications whose tap opens an activity looked up by class name.
 * buildNotification always targets ServiceRunningActivity through getPendingIntent. That method
 * resolves the class reflectively and wraps an explicit intent in a PendingIntent.
 */
package com.obnovia.web.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.obnovia.web.R;
import com.obnovia.web.core.ILogger;
import com.obnovia.web.ui.ServiceRunningActivity;

public class NotificationHelper {

	private final ILogger logger = com.obnovia.web.core.L.getInstance();

	private Context mContext = null;

	public NotificationHelper(Context context) {
		mContext = context;
	}

	public Notification buildNotification(String contentTitle, String contentText) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setContentIntent(getPendingIntent(ServiceRunningActivity.class.getCanonicalName()));
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		return builder.build();
	}

	public PendingIntent getPendingIntent(String className) {
		Intent intent = new Intent(mContext, getActivityClass(className));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 0 with FLAG_UPDATE_CURRENT means calls for the same class share one
		// PendingIntent, which is updated in place rather than created again.
		PendingIntent resultPendingIntent =	PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		logger.d("getPendingIntent(): " + resultPendingIntent);
		return resultPendingIntent;
	}

	/**
	 * Logs the failure and returns null when the name does not resolve.
	 */
	private Class<?> getActivityClass(String clazz) {
		Class<?> cls = null;
		try {
			cls = Class.forName(clazz);
			logger.d("Class is: " + cls.toString());
		}	catch (ClassNotFoundException e) {
			logger.e("NotificationHelper(): " + e.getLocalizedMessage());
			logger.e("NotificationHelper(): returning null");
		}
		return cls;
	}
}
