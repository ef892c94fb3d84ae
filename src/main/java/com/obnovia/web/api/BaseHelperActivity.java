package com.obnovia.web.api;

import android.app.Activity;

/**
 * The Activity that the helper screens (about, credentials, launcher) extend.
 */
public class BaseHelperActivity extends Activity {
}
