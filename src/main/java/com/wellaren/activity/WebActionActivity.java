package com.wellaren.activity;

/** Shows the image, video or audio file of the "URL" extra as the in-app browser does. */
public class WebActionActivity extends WebBrowserActivity {
}
