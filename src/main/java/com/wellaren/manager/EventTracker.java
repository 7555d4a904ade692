package com.wellaren.manager;

import android.util.Log;

/**
 * Stand-in for the analytics service that module views would be reported to, which is not here:
 * it only logs them.
 */
public final class EventTracker {
    /**
     * Takes the module's guid; nothing is sent, it is only logged.
     */
    public void trackModule(String guid) {
        Log.i("EventTracker", "module viewed: " + guid);
    }
}
