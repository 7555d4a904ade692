package com.wellaren.manager;

import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/** Where downloads go, and what they are called. */
public final class FileManager {
    private final String folderName;

    public FileManager(String folderName) {
        this.folderName = folderName;
    }

    private File getDownloadDirectory() {
        // A folder named after the app, under the public Downloads directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folderName);
    }

    public void createDownloadDirectory() {
        // mkdirs returns false when the folder already exists, and that result is not used.
        getDownloadDirectory().mkdirs();
    }

    /** The given name, or else one made from the URL and the MIME type. */
    public String getFileName(String name, String url, String mimeType) {
        // No Content-Disposition is passed, so only the URL and the MIME type shape the guessed
        // name.
        return name != null ? name : URLUtil.guessFileName(url, null, mimeType);
    }

    public Uri getDownloadUri(String fileName) {
        return Uri.fromFile(new File(getDownloadDirectory(), fileName));
    }
}
