package com.obnovia.web.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnovia.web.R;
import com.obnovia.web.core.ILogger;
import com.obnovia.web.core.OpenVpnService;
import com.obnovia.web.ui.L;

public class CredentialsHelper extends BaseHelperActivity
{
	public static final String ACTION_CREDENTIALS_CHANGED = "com.obnovia.web.CREDENTIALS_CHANGED";
	private static final String LAUNCHER_EXTRA = ".launcherClass";
	public static final String START_SERVICE_EXTRA = ".startService";
	
	private SharedPreferences settings;
	protected boolean doLaunchService = false;
	private TextView mTvAuthFailed = null;
	private boolean mResetCredentialsExecuted = false;
	private EditText mUsername = null;
	private EditText mPassword = null;
	private final ILogger logger = L.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		logger.d("onCreate(): " + savedInstance);
		setContentView(R.layout.credentials_helper);
		settings = getSharedPreferences(Constants.APP_PREFERENCES, MODE_PRIVATE);
		int retry = SetupHelper.getRetryCount(this);
		int maxRetry = SetupHelper.getMaxRetryCount(this);
		// Setup login button
		Button btn = (Button) findViewById(R.id.buttonLogin);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onEnterCredentials();
				// Store credentials
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("username",
						mUsername.getText().toString());
				edit.putString("password",
						mPassword.getText().toString());
				edit.commit();

				// Broadcast credentials change
				broadcastCredentialsChangedEvent();
				onCredentialsEntered();
			}
		});

		TextView tv = (TextView) findViewById(R.id.tvForgotPassword);

		tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String passwordResetUri = getString(R.string.password_reset_url_seed);
				try
				{
					Intent in = new Intent(Intent.ACTION_VIEW,
							Uri.parse(passwordResetUri));
					startActivity(in);
					setCredentialsStatus(false);
					clearRetryCount();
					mResetCredentialsExecuted = true;
				}
				catch (NullPointerException e)
				{
					logger.w("onClick():" + e.getLocalizedMessage());
				}
			}
		});

		mUsername = (EditText) findViewById(R.id.etUsername);
		mPassword = (EditText) findViewById(R.id.etPassword);
		
		if(retry > maxRetry)
		{
			doLaunchService = false;
			btn.setEnabled(false);
			findViewById(R.id.etUsername).setEnabled(false);
			findViewById(R.id.etPassword).setEnabled(false);
		}

		mTvAuthFailed = (TextView) findViewById(R.id.tvAuthFailre);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		logger.d("onStart()");
		mUsername.setText(settings.getString("username", ""));
		mPassword.setText(settings.getString("password", ""));

		if (null != mTvAuthFailed)
		{
			if (SetupHelper.isAuthFailure(this))
			{
				mTvAuthFailed.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onStop()
	{
		doLaunchService();
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		logger.d("onResume()");
		if (mResetCredentialsExecuted)
		{
			finish();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		logger.d("onPause()");
	}

	/**
	 * Closes the activity when the back button is pressed.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}
	
	/**
	 * Starts the launcher activity if the user has entered credentials and the
	 * intent asks for the service to be started.
	 */
	protected void doLaunchService()
	{
		if (doLaunchService && null != getIntent())
		{
			logger.d("doLaunchService() - launching service");
			setCredentialsStatus(true);
			String prefix = getPackageName();
			boolean startService = getIntent().getBooleanExtra(prefix + START_SERVICE_EXTRA, false);
			if(startService)
			{
				Class<?> launcher = getClass(getIntent().getStringExtra(prefix + LAUNCHER_EXTRA));
				if (launcher != null)
				{
					Intent intent = new Intent(this, launcher);
					startActivity(intent);
				}
			}
		}
	}
	/**
	 * Called if user has pressed Login button. Indicates the user has
	 * clicked "login" button. In this case helper activity will be considered complete.
	 */
	protected void onEnterCredentials()
	{
		doLaunchService = true;
	}

	/**
	 * Called after onEnterCredentials was called and credentials actually stored on a device.
	 * Finishes this activity.
	 */
	protected void onCredentialsEntered()
	{
		finish();
	}

	/**
	 * Starts the given activity class by name, passing the launcher class name.
	 * Does nothing if a class cannot be found.
	 * 
	 * @param context
	 * @param serviceClassName
	 *            Name of the activity class to start.
	 * @param flags
	 *            Additional intent flags.
	 * @param launcherClassName
	 *            Name of the launcher class.
	 */
	public static void askForCredentials(Context context,
			String serviceClassName, int flags, String launcherClassName)
	{
		try
		{
			Class<?> service = Class.forName(serviceClassName);
			Class<?> launcher = Class.forName(launcherClassName);
			askForCredentials(context, service, flags, launcher);
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	/**
	 * Starts the given activity class, passing the launcher class name.
	 * 
	 * @param context
	 * @param serviceClass
	 *            Activity class to start.
	 * @param flags
	 *            Additional intent flags.
	 * @param launcherClass
	 *            Launcher class.
	 */
	public static void askForCredentials(Context context, Class<?> serviceClass,
			int flags, Class<?> launcherClass)
	{
		context.startActivity(getServiceStartIntent(context, serviceClass,
				flags, launcherClass));
	}

	/**
	 * Builds the intent that starts the given activity class with the
	 * launcher class name as an extra.
	 * 
	 * @param context
	 * @param serviceClass
	 *            Activity class to start.
	 * @param flags
	 *            Additional intent flags.
	 * @param launcherClass
	 *            Launcher class.
	 * @return The intent.
	 */
	public static Intent getServiceStartIntent(Context context,
			Class<?> serviceClass, int flags, Class<?> launcherClass)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | flags);
		intent.setClass(context, serviceClass);
		String prefix = context.getPackageName();
		intent.putExtra(prefix + LAUNCHER_EXTRA,
				launcherClass.getName());
		return intent;
	}

	private void broadcastCredentialsChangedEvent()
	{
		Intent intent = new Intent(ACTION_CREDENTIALS_CHANGED);
		sendBroadcast(intent);
	}

	/**
	 * Get Class object by using class name.
	 * 
	 * @param clazz
	 *            Class name
	 * 
	 * @return Class type for success and null for failure
	 */
	private Class<?> getClass(String clazz)
	{
		Class<?> c;
		try
		{
			// A missing name (no launcher extra) gives null too.
			c = clazz == null ? null : Class.forName(clazz);
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			c = null;
		}
		return c;
	}
	
	private void stopOvpnService()
	{
		Intent service = new Intent(this, OpenVpnService.class);
		boolean stopped = stopService(service);
		logger.d("Service: " + (stopped ? "true" : "false"));
	}
	
	private void setCredentialsStatus(boolean credentialsStatus)
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(Constants.APP_CREDENTIALS_PROVIDED_KEY,credentialsStatus);
		editor.commit();
	}
	
	private void clearRetryCount()
	{
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Constants.APP_AUTH_FAILURE_KEY,0);
		editor.commit();
	}
}
