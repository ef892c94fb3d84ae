/*
 * Shows the About page in a WebView on every start and handles link clicks from it. loadAbout
 * swaps the version into getAbout's HTML text and loads it. AboutWebViewClient takes over every
 * link: opensource.htm is read from the app's assets and shown in the same WebView, and any other
 * URL is handed to an ACTION_VIEW intent.
 */
package com.obnovia.web.api;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnovia.web.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutHelper extends BaseHelperActivity {
	static final String OPENSOURCE_LICENSES = "opensource.htm";
	private WebView mWebView = null;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.about_helper);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs on each onStart, so coming back to the activity attaches a new client and
		// reloads the page.
		displayAbout();
	}

	public void displayAbout() {
		mWebView = (WebView) findViewById(R.id.aboutView);
		mWebView.setWebViewClient(new AboutWebViewClient());

		loadAbout();

	}

	protected String getAbout() {
		return "";
	}

	protected void loadAbout() {
		// replaceAll takes a regex, so the dots are escaped and only the literal X.Y.Z matches;
		// with version 1.5, "Version X.Y.Z" becomes "Version 1.5".
		mWebView.loadData(
				getAbout().replaceAll("X\\.Y\\.Z",
						SetupHelper.getAppVersion(this)), "text/html", "utf-8");
	}

	private String loadOpenSource(String htmlPage) {
		StringBuilder sb = new StringBuilder();
		InputStream ins = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			ins = getResources().getAssets().open(htmlPage, 0);
			isr = new InputStreamReader(ins);
			input = new BufferedReader(isr);
			String line;
			// readLine removes line endings, so each line gets "\n" added back to keep the page's
			// line breaks.
			while ((line = input.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (Exception e) {
			// Return whatever was read so far
		} finally {
			try {
				if (isr != null) {
					isr.close();
				}
				if (ins != null) {
					ins.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (Exception ignore) {
			}
		}
		return sb.toString();
	}

	private class AboutWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			L.getInstance().d("Url is: " + url);
			if (url.equals(OPENSOURCE_LICENSES)) {
				String page = loadOpenSource(url);
				view.loadData(page, "text/html", "utf-8");
			} else {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(myIntent);
			}
			// Returning true marks every URL as handled here, so the WebView itself never follows
			// a link.
			return true;
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {

		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			L.getInstance().e(
					"SSL error:" + handler.toString() + " " + error.toString());
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			L.getInstance().w("Auth request sent");
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}
}
