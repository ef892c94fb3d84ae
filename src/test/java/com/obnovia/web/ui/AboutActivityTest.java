/*
 * Drives AboutActivity and ThirdPartyActivity under Robolectric. The about page is loaded as data
 * with the version filled in, and its WebViewClient keeps local pages in the view while sending
 * web links to a browser.
 */
package com.obnovia.web.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnovia.web.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutShowsTheVersionAndFollowsItsLinks() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WebView view = about.findViewById(R.id.aboutView);
		String page = shadowOf(view).getLastLoadData().data;
		assertTrue(page.contains("Version 1.5"));
		// The placeholder must be gone, not merely the version present.
		assertFalse(page.contains("X.Y.Z"));

		WebViewClient client = shadowOf(view).getWebViewClient();
		// A true result means the client handled the link itself. A local page is loaded into the
		// same view.
		assertTrue(client.shouldOverrideUrlLoading(view, "opensource.htm"));
		assertTrue(shadowOf(view).getLastLoadData().data.contains("Third-party notices"));
		assertTrue(client.shouldOverrideUrlLoading(view, "https://www.vendor.example/"));
		// A web link is also claimed, but it is opened through an ACTION_VIEW intent.
		Intent browser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.vendor.example/", browser.getDataString());
	}

	@Test
	public void thirdPartyShowsTheNotices() {
		ThirdPartyActivity notices = Robolectric.buildActivity(ThirdPartyActivity.class).setup().get();
		WebView view = notices.findViewById(R.id.thirdVierw);
		assertEquals("file:///android_asset/opensource.htm", shadowOf(view).getLastLoadedUrl());
	}
}
