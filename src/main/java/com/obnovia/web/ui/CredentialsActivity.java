/*
 * Sets doLaunchService only when the result for request code 50 comes back as RESULT_OK; other
 * results leave it unchanged.
 */
package com.obnovia.web.ui;

import android.content.Intent;

import com.obnovia.web.api.CredentialsHelper;

public class CredentialsActivity extends CredentialsHelper {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50
				&& resultCode == RESULT_OK) {

			doLaunchService = true;

		}
	}

}
