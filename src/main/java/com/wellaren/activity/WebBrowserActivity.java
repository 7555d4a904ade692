package com.wellaren.activity;

import android.app.Activity;

/** A screen outside this code; here a plain activity that receives its extras. */
public class WebBrowserActivity extends Activity {
}
