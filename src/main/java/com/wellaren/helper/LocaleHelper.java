/*
 * Builds an HTTP Accept-Language value from the device's configured locale.
 */
package com.wellaren.helper;

import android.content.Context;

import java.util.Locale;

public final class LocaleHelper {
    private LocaleHelper() {
    }

    /** The Accept-Language value for the device locale, such as "de-DE,de;q=0.8". */
    public static String getAcceptLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (locale.getCountry().isEmpty()) {
            // With no country, only the language code is returned, as "fr".
            return language;
        }
        // The full language-region tag first, then the bare language at a lower weight.
        return language + "-" + locale.getCountry() + "," + language + ";q=0.8";
    }
}
