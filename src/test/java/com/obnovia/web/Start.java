/*
 * The activity is driven through Robolectric's lifecycle, its view tree walked depth-first for
 * visible text, and the decor view drawn into a bitmap saved as PNG.
 */
package com.obnovia.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.text.Html;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obnovia.web.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (see README): launches MainActivity as
 * Android's launcher does, prints the texts the first screen shows and saves its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start, postCreate, resume and visible, so the views are laid out
		// with a size before they are drawn.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's laid-out width and height; createBitmap rejects a zero
		// size.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory of the test run.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is hidden, so the whole hidden subtree is
		// skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof WebView) {
			// The shadow returns the HTML last passed to loadData, printed with its tags stripped.
			String page = Shadows.shadowOf((WebView) view).getLastLoadData().data;
			System.out.println("WebView: " + Html.fromHtml(page).toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
