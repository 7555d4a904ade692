/*
 * Plays a video by URL with the platform VideoView, filling the whole screen.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/** Plays the video of the "URL" extra, in a VideoView. */
public class ExoMediaPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        setContentView(video);
        // The "URL" extra must be present, as Uri.parse throws on null; VideoView holds the start
        // request until the stream is prepared.
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
        video.start();
    }
}
