/*
 * Shows the bundled opensource.htm asset in a WebView, loaded through the android_asset file URL.
 */
package com.obnovia.web.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.obnovia.web.R;

public class ThirdPartyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_party_helper);
		WebView vw = (WebView) findViewById(R.id.thirdVierw);
		vw.loadUrl("file:///android_asset/opensource.htm");
	}

}
