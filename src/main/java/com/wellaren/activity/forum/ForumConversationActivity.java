package com.wellaren.activity.forum;

import android.app.Activity;

/** A screen outside this code; here a plain activity that receives its extras. */
public class ForumConversationActivity extends Activity {
}
