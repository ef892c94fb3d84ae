package com.obnovia.web.api;

import android.app.Activity;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obnovia.web.R;

/**
 * The Class EulaHelper shows EULA to the user and handles its acceptance.
 */
public class EulaHelper {
	
	/** The calling activity context. */
	private Activity mActivity = null;
	
	/** The web view, displaying the EULA. */
	private WebView mWebView = null;
	
	/** The button mConnect. */
	private Button mConnect;

	/**
	 * Instantiates a new eula helper.
	 *
	 * @param activity the activity
	 */
	public EulaHelper(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Displays the EULA according to the user choice.
	 * Should only be called when the activity is fully loaded.
	 */
	public void displayEula() {
		// When the EULA was already accepted, none of the views below are looked up, so mWebView
		// and mConnect stay null and only onEulaAccepted() runs.
		if (!SetupHelper.isEulaAccepted(mActivity)) {
			showView();
			// These lookups need the activity's layout to hold these ids, which is why this must
			// run once the activity is fully loaded.
			mWebView = (WebView) mActivity.findViewById(R.id.webviewEula);
			mWebView.setWebViewClient(new EulaWebViewClient());
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean retVal = false;
					// Back (on its down event) counts as declining the EULA and is consumed, so the
					// web view never steps back through its history. Forward is consumed and does
					// nothing.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						L.getInstance().d("KEYCODE_BACK pressed");
						if (event.getAction() == KeyEvent.ACTION_DOWN)
							onEulaDeclined();
						retVal = true;
					} else if (keyCode == KeyEvent.KEYCODE_FORWARD) {
						L.getInstance().d("KEYCODE_FORWARD pressed");
						retVal = true;
					}
					return retVal;
				}
			});
			mConnect = (Button) mActivity.findViewById(R.id.buttonConnect);
			mConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The EULA is hidden first, and acceptance is recorded after.
					hideView();
					onEulaAccepted();
				}
			});
			CheckBox agree = (CheckBox) mActivity.findViewById(R.id.checkBoxAgree);
			agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					// Connect is enabled only while the agree box is checked. Its state before the
					// first toggle comes from the layout.
					mConnect.setEnabled(isChecked);
				}
			});
			// The page loads only after the listeners are in place.
			loadEula();
		} else {
			onEulaAccepted();
		}
	}
	
	/**
	 * Called once the EULA is accepted.
	 */
	protected void onEulaAccepted() {
		L.getInstance().d("EULA Accepted");
		SetupHelper.setEulaAccepted(mActivity, true);
	}
	
	/**
	 * Called once the EULA is denied.
	 */
	protected void onEulaDeclined() {
		L.getInstance().d("EULA Declined");
		SetupHelper.setEulaAccepted(mActivity, false);
	}
	
	/**
	 * Loads the EULA returned by getEula() into the web view as HTML.
	 */
	protected void loadEula() {
		mWebView.loadData(getEula(), "text/html", "utf-8");
	}
	
	/**
	 * Override this method according to your application needs.	
	 * Returns the EULA in a personalized html format.
	 */
	protected String getEula() { 
		// The default empty string loads a blank page.
		return "";
	}
	
	private void showView() {
		mActivity.findViewById(R.id.eula).setVisibility(View.VISIBLE);
	}
	
	private void hideView() {
		mActivity.findViewById(R.id.eula).setVisibility(View.GONE);
	}
	
	private class EulaWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			L.getInstance().d("Url is: " + url);
			// Every link opens inside this same web view. Returning true tells WebView the
			// navigation was already handled.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			L.getInstance().e("SSL error:" + handler.toString() + " " + error.toString());
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			L.getInstance().w("Auth request sent");
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}
}
