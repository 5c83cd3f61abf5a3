package com.facebook.m.ui.activities;

import android.app.Activity;

/**
 * The launcher activity. The downloading notification opens it with EXTRA_GO_TO_PAGE.
 */
public class SplashScreenActivity extends Activity {
}
