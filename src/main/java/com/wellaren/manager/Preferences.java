package com.wellaren.manager;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's preferences. */
public final class Preferences {
    private final Context context;

    public Preferences(Context context) {
        this.context = context;
    }

    /** Whether downloads wait for Wi-Fi; off unless the user turned it on. */
    public boolean isWifiOnlyDownload() {
        // Read afresh on each call, so a change in settings applies without a restart.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("wifi_only_download", false);
    }
}
