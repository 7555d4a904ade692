/*
 * Audio player screen for the one MediaPlayer that the app's MediaManager owns. Because the player
 * is shared, audio started elsewhere shows its state here, and it keeps playing after this screen
 * closes. The single button toggles play and pause, and its label tracks the player's state.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.roxutech.bricks.technic.journal.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.MediaManager;

/** The audio player: shows the title of the app's current media, with a Play/Pause button. */
public class MediaPlayerActivity extends Activity {
    private MediaPlayer player;
    private Button play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player);
        MediaManager mediaManager = ((ApplicationContext) getApplicationContext()).mediaManager;
        // The same player object the manager prepares; this screen neither prepares nor releases
        // it.
        player = mediaManager.player;
        ((TextView) findViewById(R.id.media_title)).setText(mediaManager.title);
        play = (Button) findViewById(R.id.media_play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle is chosen from the player's live state, so one tap always flips it.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // The label is refreshed only when the screen opens and after each tap.
                showState();
            }
        });
        showState();
    }

    private void showState() {
        play.setText(player.isPlaying() ? R.string.pause : R.string.play);
    }
}
