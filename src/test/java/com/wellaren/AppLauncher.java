/*
 * Launches the app under Robolectric with native graphics for the module named by the
 * launch.module property, prints what the screen shows, and saves the screen as a PNG. A local
 * ForumServer is started first, so that Launch.forum has pointed the forum module at its port
 * before MainActivity loads. The server is stopped in the finally block whatever fails.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.roxutech.bricks.technic.journal.R;

import com.wellaren.forumstub.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the app under Robolectric as Android would, launching MainActivity for the
 * module -Dlaunch.module names (with the forum stand-in running), prints the texts on the screen
 * and writes target/screen-module-N.png. Run: mvn -q test -Dtest=AppLauncher -Dlaunch.module=N
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Defaults to module 1 when the property is unset; a value that is not a number throws
        // NumberFormatException before any server starts.
        long moduleId = Long.parseLong(System.getProperty("launch.module", "1"));
        ForumServer forum = Launch.forum(Launch.forumData());
        try {
            Activity activity = Launch.main(moduleId);
            // Waits about two seconds in all: each 100 ms pause lets background loads finish, and
            // each idle then runs what they posted to the main looper.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View screen = activity.getWindow().getDecorView();
            System.out.println("Module " + moduleId + " shows: " + Launch.texts(screen));
            WebView web = (WebView) screen.findViewById(R.id.web);
            if (web != null) {
                ShadowWebView page = shadowOf(web);
                // The last loaded URL is null when the page was given as inline HTML, so the
                // loaded data is printed instead.
                System.out.println("Its web view was given: " + (page.getLastLoadedUrl() != null
                        ? page.getLastLoadedUrl() : page.getLastLoadDataWithBaseURL().data));
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // Draws the whole decor view into a bitmap of its own size; native graphics mode makes
            // the pixels real.
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screen-module-" + moduleId + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            forum.stop();
        }
    }
}
