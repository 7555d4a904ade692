/*
 * Builds the app's shared managers once, when the process starts; screens reach them by casting
 * getApplicationContext(). Fresco is set up first, then the bundled app.json asset supplies the
 * theme and the module list. The other objects follow, and UserSession takes the database helper,
 * so it must come after it. If app.json cannot be read or parsed, the app stops at start-up.
 */
package com.wellaren.context;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.roxutech.bricks.technic.journal.R;
import com.wellaren.manager.DbManager;
import com.wellaren.manager.EventTracker;
import com.wellaren.manager.FileManager;
import com.wellaren.manager.MediaManager;
import com.wellaren.manager.Preferences;
import com.wellaren.manager.ThemeManager;
import com.wellaren.service.CredentialStore;
import com.wellaren.service.UserSession;
import com.wellaren.util.FileUtils;

import org.json.JSONObject;


/** The application: makes the objects that the screens share, from the app's shipped data. */
public class ApplicationContext extends Application {
    public DbManager dbManager;
    public ThemeManager themeManager;
    public UserSession userSession;
    public CredentialStore credentialStore;
    public FileManager fileManager;
    public Preferences preferences;
    public MediaManager mediaManager;
    public EventTracker eventTracker;
    public String userAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any Fresco drawee view is inflated.
        Fresco.initialize(this);
        try {
            JSONObject data = new JSONObject(FileUtils.readText(getAssets().open("app.json")));
            themeManager = new ThemeManager(data.getJSONObject("theme"));
            dbManager = new DbManager(this, data.getJSONArray("modules"));
        } catch (Exception e) {
            // Any read or JSON failure, such as a missing "theme" or "modules" key, becomes one
            // unchecked error.
            throw new IllegalStateException("app.json", e);
        }
        userSession = new UserSession(this, dbManager);
        credentialStore = new CredentialStore(this);
        fileManager = new FileManager(getString(R.string.app_name));
        preferences = new Preferences(this);
        mediaManager = new MediaManager();
        eventTracker = new EventTracker();
        // The platform's agent string, then a space, then the app name.
        userAgent = System.getProperty("http.agent") + " " + getString(R.string.app_name);
    }
}
