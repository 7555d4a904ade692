package com.wellaren.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class MimeUtils {
    private MimeUtils() {
    }

    /** The MIME type guessed from the URL's file extension, or null when it has none known. */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // MimeTypeMap gives no type for an empty extension, so return null before any lookup.
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        // The map's keys are lower case; Locale.ROOT lowers them the same way in every device
        // language.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
