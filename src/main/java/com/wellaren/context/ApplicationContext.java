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

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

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
        Fresco.initialize(this);
        try {
            InputStream in = getAssets().open("app.json");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            JSONObject data = new JSONObject(bytes.toString("UTF-8"));
            themeManager = new ThemeManager(data.getJSONObject("theme"));
            dbManager = new DbManager(this, data.getJSONArray("modules"));
        } catch (Exception e) {
            throw new IllegalStateException("app.json", e);
        }
        userSession = new UserSession(this, dbManager);
        credentialStore = new CredentialStore(this);
        fileManager = new FileManager(getString(R.string.app_name));
        preferences = new Preferences(this);
        mediaManager = new MediaManager();
        eventTracker = new EventTracker();
        userAgent = System.getProperty("http.agent") + " " + getString(R.string.app_name);
    }
}
