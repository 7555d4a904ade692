package com.wellaren;

import com.facebook.soloader.SoLoader;
import com.wellaren.context.ApplicationContext;

/** The app under Robolectric: SoLoader needs test mode before Fresco initialises. */
public class TestApplication extends ApplicationContext {
    @Override
    public void onCreate() {
        // Must come before super.onCreate, which initialises Fresco.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
