/*
 * Owns the app's one MediaPlayer and the title of what it holds. setMedia loads a new URL in the
 * background, and when preparation ends the listener starts playback if auto-play is on at that
 * moment.
 */
package com.wellaren.manager;

import android.media.MediaPlayer;

import java.io.IOException;

/** The app's media player: prepares the current media and starts it when auto-play is on. */
public final class MediaManager {
    public final MediaPlayer player = new MediaPlayer();
    public String title;
    private boolean autoPlay = true;

    public MediaManager() {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The flag is read when preparation finishes, not when setMedia is called.
                if (autoPlay) {
                    mediaPlayer.start();
                }
            }
        });
    }

    public void setMedia(String url, String title) throws IOException {
        this.title = title;
        // reset returns the player to idle, the only state in which setDataSource is allowed.
        player.reset();
        player.setDataSource(url);
        // Returns at once; playback waits for onPrepared.
        player.prepareAsync();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
