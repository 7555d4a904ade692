package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forumstub.ForumServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Starts the app's screens as Android would under Robolectric, and the forum stand-in. */
public final class Launch {
    /**
     * Module ids in the test database: an inline-HTML page, a linked page and the forum.
     */
    public static final long HTML = 1, LINK = 2, FORUM = 3;

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** MainActivity started for this module, its loads done. */
    public static MainActivity main(long moduleId) throws Exception {
        return start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("ModuleId", moduleId));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        // setup runs create, start and resume; settle then waits for the loads these started.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The options menu, made again. */
    public static Menu menu(AppCompatActivity activity) {
        // Invalidate and idle so the menu is prepared again with the current state rather than the
        // first one.
        activity.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    /** Waits for the loads under way and for what their results start. */
    public static void settle() throws Exception {
        // Three rounds let a result that starts another load, and that load's result, finish as
        // well; a longer chain is not waited for.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            // The marker queues behind every task already on the serial executor, so get returns
            // only after they ran.
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            // A hung request fails the test with a TimeoutException after 20 seconds.
            marker.get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The shipped forum data with these changes ("key", "value", ...). */
    public static Properties forumData(String... changes) throws Exception {
        Properties data = new Properties();
        // The path is relative, so tests must run from the project root.
        try (FileReader reader = new FileReader("stubs/forum/forum-data.properties")) {
            data.load(reader);
        }
        // Read in pairs; an odd count throws on the last key.
        for (int i = 0; i < changes.length; i += 2) {
            data.setProperty(changes[i], changes[i + 1]);
        }
        return data;
    }

    /** The forum stand-in on a free port, set as the forum module's address. */
    public static ForumServer forum(Properties data) throws Exception {
        ForumServer server = new ForumServer(0, data).start();
        setForumPort(server.getPort());
        return server;
    }

    /** Sets the forum module's address to this port on this machine. */
    public static void setForumPort(int port) {
        // Must run before an activity reads the module's address.
        app().dbManager.getWritableDatabase().execSQL("UPDATE module SET setting = ? WHERE id = ?",
                new Object[]{"http://127.0.0.1:" + port, FORUM});
    }

    /** The texts of the shown text views, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden views and their children add nothing, and empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
