package com.wellaren.common;

import android.util.Log;

/** Logs exceptions that the app catches and goes on from. */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(Exception e) {
        // The message is the exception's toString, its class name and message.
        Log.e("WellaRen", String.valueOf(e), e);
    }
}
