/*
 * Shows the current VPN connection status in a dialog and keeps it updated from service
 * broadcasts. onCreateView registers a receiver for the service-status action, loads the map from
 * status keys to display text, and shows the cached state. onStop unregisters the receiver and
 * finishes the hosting activity.
 */
package com.obnovia.web.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obnovia.web.R;
import com.obnovia.web.core.OpenVpnService;
import com.obnovia.web.ui.PreferencesActivity;

import java.util.HashMap;

public class ServiceRunningDialog extends DialogFragment {

	private View view = null;
	private SecurityStateReceiver stateReceiver = null;
	private HashMap<String, String> statusCodes =	null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_service_running, container);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		Button settings = (Button) view.findViewById(R.id.buttonSettings);
		// Settings opens the preferences screen, while OK below closes the hosting activity, not
		// just the dialog.
		settings.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity().getBaseContext(), PreferencesActivity.class);
				startActivity(intent);
			}
		});
		Button ok = (Button) view.findViewById(R.id.buttonOk);
		ok.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		stateReceiver = new SecurityStateReceiver();
		stateReceiver.register();
		statusCodes = OpenVpnService.getStatusMap(getActivity().getBaseContext());
		TextView tv = (TextView) view.findViewById(R.id.textStatus);
		String connectionState = SetupHelper.getCachedConnectionState(getActivity().getBaseContext());
		// A state key missing from the map gives null text.
		tv.setText(statusCodes.get(connectionState));
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		stateReceiver.unregister();
		// Stopping the dialog also ends its activity. The receiver is unregistered before view is
		// cleared.
		getActivity().finish();
		view = null;
		stateReceiver = null;
	}

	class SecurityStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String key = intent.getStringExtra(".status");
			// The map is null until onCreateView loads it, so a broadcast that arrives before then
			// is ignored. The status key travels in the ".status" extra.
			if (statusCodes != null) {
				final String msg = statusCodes.get(key);
				TextView tv = (TextView) view.findViewById(R.id.textStatus);
				if (tv != null) {
					tv.setText(msg);
				}
			}
		}

		void register() {
			IntentFilter filter = new IntentFilter("com.obnovia.web.SERVICE_STATUS");
			getActivity().registerReceiver(this, filter);
		}

		void unregister() {
			getActivity().unregisterReceiver(this);
		}
	}
}
