/*
 * Supplies AboutHelper with the text of the about.htm asset, read line by line into one string.
 */
package com.obnovia.web.ui;

import com.obnovia.web.api.AboutHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends AboutHelper {

	@Override
	protected String getAbout() {
		return readAbout();
	}

	/**
	 * Each line is appended with a trailing newline, so a three-line file yields three newline
	 * characters. Any exception stops reading and returns what was read so far, which is empty if
	 * the asset could not be opened; errors while closing are ignored.
	 */
	private String readAbout() {
		StringBuilder sb = new StringBuilder();
		InputStream ins = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			ins = getResources().getAssets().open("about.htm", 0);
			isr = new InputStreamReader(ins);
			input = new BufferedReader(isr);
			String line = null;
			while ((line = input.readLine()) != null) {
				sb.append(line + "\n");
			}

		} catch (Exception e) {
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
			} catch (Exception e) {

			}
		}
		return sb.toString();
	}

}
