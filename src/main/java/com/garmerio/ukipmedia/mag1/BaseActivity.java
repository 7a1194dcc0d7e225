package com.garmerio.ukipmedia.mag1;

import android.app.Activity;

/**
 * The common base of the app's screens. MainActivity uses only Activity's own members.
 */
public class BaseActivity extends Activity {
}
