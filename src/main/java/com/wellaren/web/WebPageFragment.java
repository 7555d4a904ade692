/*
 * Shows one module's web content in a WebView. Depending on the module's Web record, it loads
 * either a remote link with an Accept-Language header or stored HTML under a fixed base URL.
 * onCreate reads the module id and looks up both the Web and Module records, and onViewCreated
 * configures the WebView, attaches the chrome client, navigation client, download listener and
 * JavaScript bridge, then restores or loads the page. PageViewClient sends each clicked URL to an
 * external app, an in-app player, a browser activity or the download manager. It also keeps the
 * loaded and navigated flags that onPrepareOptionsMenu reads to switch refresh, cancel, back and
 * forward items. File picking starts in PageChromeClient and finishes in onActivityResult under
 * request code 1.
 */
package com.wellaren.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.common.ErrorLogger;
import com.wellaren.manager.ThemeManager;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.data.Web;
import com.wellaren.helper.LocaleHelper;
import com.wellaren.util.FileUtils;
import com.wellaren.util.MimeUtils;
import com.roxutech.bricks.technic.journal.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Requires a "ModuleId" argument and a host activity that is a MainActivity with a support action
 * bar, because onCreate and onResume cast and dereference these without checks.
 */
public final class WebPageFragment extends Fragment {

    private WebView webView;
    private ProgressBar progressBar;
    private ApplicationContext context;
    /**
     * getLong returns 0 when the argument is absent, so the records below are then looked up with
     * id 0.
     */
    private Long moduleId;
    /**
     * Last URL passed to shouldOverrideUrlLoading; a second request for the same URL is swallowed
     * until onResume clears it.
     */
    private String lastUrl;
    /**
     * Set when a load error replaced the page with the built-in error page, so that refresh
     * reloads the module content instead of reloading the error page.
     */
    private boolean needsReload;
    private Module module;
    private Web web;

    /**
     * Pending callback from the single-Uri openFileChooser overloads; it is answered and cleared
     * in onActivityResult.
     */
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Pending callback from onShowFileChooser, which expects an array of Uris; it is answered and
     * cleared together with the single-Uri callback.
     */
    private ValueCallback<Uri[]> fileUploadCallbacks;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast only succeeds when the manifest's application class is ApplicationContext,
        // which holds the managers used throughout this fragment.
        context = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        // The Web and Module records share the same id; a missing Web record makes every later
        // getType() call throw.
        web = context.dbManager.getWeb(moduleId);
        module = context.dbManager.getModule(moduleId);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // invoked.
        this.setHasOptionsMenu(true);
    }

    @SuppressLint({
            "SetJavaScriptEnabled", "DefaultLocale"
    })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the ids web_progress and web, which onViewCreated looks up; with
        // a null parent, the root's layout params are not resolved against the container.
        return inflater.inflate(R.layout.web_toolbar, null);
    }

    /**
     * Together with navigated, tracks whether the current page has finished loading, and it
     * decides whether refresh or cancel is shown. A normal load runs onPageStarted (false) and
     * then onPageFinished (true). A link tapped while a load is still running sets navigated, and
     * the next onPageFinished then clears navigated but leaves loaded false.
     */
    boolean loaded = true;
    /**
     * Set only in shouldOverrideUrlLoading when a new URL arrives before the previous load
     * finished; while it is true the URL is loaded in place rather than handed off.
     */
    boolean navigated = false;

    /**
     * Handles the WebView's browser-side events for this fragment: file chooser requests, the
     * video loading view, the progress bar and the page title.
     */
    final class PageChromeClient extends WebChromeClient {
        private AppCompatActivity activity;
        /**
         * This field hides the fragment's own context inside the class, but both refer to the same
         * application object.
         */
        private ApplicationContext context;
        private final FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        /**
         * Created on first request and then reused for every later video load.
         */
        private ProgressBar progressView;

        public PageChromeClient(AppCompatActivity activity) {
            this.activity = activity;
            context = (ApplicationContext) this.activity.getApplicationContext();
        }


        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            fileUploadCallback = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebPageFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);

        }

        /**
         * Takes a raw ValueCallback, so the assignment to the typed field is unchecked.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            fileUploadCallback = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebPageFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileUploadCallback = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebPageFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);

        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true tells the WebView the callback has been taken, and onActivityResult
            // must then call onReceiveValue once, with a value or with null.
            fileUploadCallbacks = filePathCallback;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebPageFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);

            return true;
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (progressView == null) {
                progressView = new ProgressBar(context);
            }
            return progressView;
        }


        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Hide the progress bar once loading completes
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // getActivity() is null once the fragment is detached, so the cast chain can throw for
            // a title that arrives late; the exception is logged and ignored.
            try {
                if (!TextUtils.isEmpty(title)) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Base URL for the stored HTML and for the error page. Relative links in that HTML resolve
     * under this prefix, which shouldOverrideUrlLoading and onPageStarted check for.
     */
    private String baseUrl = "http://wellaren_base";

    /**
     * Decides, for each URL the page tries to open, whether it loads in this WebView (false) or is
     * handled elsewhere (true), and it updates the load-state flags.
     */
    final class PageViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The toast shows the WebView's own error description before the page is replaced.
            Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
            needsReload = true;
            // Handle the error
            String errorPage = "<html><head>" +
                    "<meta charset=\"utf-8\">" +
                    " <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> " +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> " +
                    "<title>" + getString(R.string.page_not_found) + "</title> " +
                    "<style type=\"text/css\"> " +
                    "body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif} " +
                    ".material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} " +
                    ".container{width:95%;vertical-align:middle;} " +
                    "div.material404 h1{color:#FFFFFF;font-size:1.75em;} " +
                    "div.material404 p{color:#FFFFFF;font-size:1.4em;} " +
                    "@media only screen and (min-width : 990px) { " +
                    ".container{width:80%;}" +
                    "div.material404 h1{color:#FFFFFF;font-size:3em;}" +
                    "div.material404 p{color:#FFFFFF;font-size:2.0em;}" +
                    " } " +
                    "</style> " +
                    "</head> " +
                    "<body> " +
                    "<center> " +
                    "<div class=\"container\"> " +
                    "<center><div class=\"material404\"><h1>" + getString(R.string.page_not_found) + "</h1> <br /> <p>" + getString(R.string.page_not_found_desc) + "<br></p></div></center> <br /> </div> " +
                    "</center> " +
                    "</body> " +
                    "</html>";
            // The error page is loaded under baseUrl with an empty history URL, so its relative
            // links also resolve under the base prefix.
            webView.loadDataWithBaseURL(baseUrl, errorPage, "text/html", "UTF-8", "");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A new URL before the previous load finished counts as an in-page navigation for the
            // navigated branch further down.
            if (!loaded) {
                navigated = true;
            }
            loaded = false;

            // This page is swallowed without any action.
            if (url.endsWith("simple-loading.html")) {
                return true;
            }
            // RSS feeds go to whatever app handles ACTION_VIEW for that URL; this check comes
            // before the duplicate check, so the feed opens every time it is tapped.
            if (url.endsWith("/latest.rss")) {
                // Handle RSS feeds
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Share, comment-redirect and help links always open outside the WebView, and they too
            // bypass the duplicate-URL check.
            if (url.contains("//redirect.disqus.com") ||
                    url.startsWith("https://www.facebook.com/sharer.php") ||
                    url.startsWith("https://twitter.com/intent/tweet?url=") ||
                    url.equals("http://disqus.com/") ||
                    url.equals("http://disqus.com/account/") ||
                    url.startsWith("http://docs.disqus.com/kb")) {
                String newUrl = url;
                if (url.startsWith("//")) {
                    // The HTTP or HTTPS is missing in URL so
                    newUrl = "http:" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                startActivity(intent);
                return true;
            }

            if (url == null) {
                return false;
            }

            // Drops a repeated request for the URL just handled, for example a double tap on the
            // same link, by reporting it as handled.
            if (lastUrl != null) {
                if (lastUrl.equals(url)) {
                    return true;
                }
            }

            // Recorded before any routing, so a URL whose handler fails still counts as the last
            // one.
            lastUrl = url;

            try {
                // Play Store links go to the system, and an exception here skips to the generic
                // ACTION_VIEW fallback at the end.
                if (url != null && url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                try {
                    // "wellaren.youtube:ID" becomes "vnd.youtube:ID" for a video app. A bare prefix
                    // with no ID falls through to the later checks.
                    if (url.startsWith("wellaren.youtube:")) {
                        String id = "";

                        if (url.startsWith("wellaren.youtube:")) {
                            if (url.length() > "wellaren.youtube:".length()) {
                                // If no app handles "vnd.youtube:", startActivity throws; the
                                // catch logs it and the URL continues to the later checks.
                                id = url.substring("wellaren.youtube:".length());

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
                                intent.putExtra("VIDEO_ID", id);
                                startActivity(intent);
                                return true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                try {
                    // "wellaren.video:" and "wellaren.audio:" links always count as handled, even when
                    // starting the player fails, so the WebView never tries to load the custom
                    // scheme itself.
                    if (url.startsWith("wellaren.video:")) {
                        try {
                            // replace removes every occurrence of the prefix, not only the leading
                            // one, and the remainder is passed to the player as its URL extra.
                            String id = url.replace("wellaren.video:", "");
                            Intent i = new Intent(context, ExoMediaPlayerActivity.class);
                            i.putExtra("URL", id);
                            // NEW_TASK is required because this starts the activity from the
                            // application context rather than from an activity.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                            return true;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                try {
                    if (url.startsWith("wellaren.audio:")) {
                        try {
                            String id = url.replace("wellaren.audio:", "");
                            // Passes the same remaining string for both arguments and turns
                            // auto-play off before the player activity opens.
                            context.mediaManager.setMedia(id, id);

                            context.mediaManager.setAutoPlay(false);
                            final Intent mediaPlayer = new Intent(getActivity(), MediaPlayerActivity.class);

                            WebPageFragment.this.startActivity(mediaPlayer);
                            return true;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                try {
                    if (url.startsWith("http://wellaren_base")) {
                        final Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                        String newUrl = url.replace("http://wellaren_base", "http://");
                        intent.putExtra("URL", newUrl);
                        getActivity().startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                try {
                    if (url.startsWith("wtai://wp/")) {
                        if (url.startsWith("wtai://wp/mc;")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(13)));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    // If starting the dialer fails, returning false lets the WebView try the URL
                    // itself.
                    return false;
                }

                try {
                    if (url.startsWith("tel:")) {
                        // ACTION_DIAL only opens the dialer with the number filled in and does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return false;
                }

                // about: pages, such as blank pages, stay inside the WebView.
                if (url.startsWith("about:")) {
                    return false;
                }

                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }


                // When a link was tapped during an unfinished load, the URL is loaded here with
                // the language header and returns before the scheme-based routing below. If that
                // load throws, the routing continues as usual.
                if (navigated) {
                    // for proper language
                    try {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(context));
                        view.loadUrl(url, extraHeaders);
                        return true;
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                // Other schemes, including "intent:" URIs, are parsed into an Intent; a parse
                // failure returns false so the WebView handles the URL.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    Intent intent;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
                        return false;
                    }
                    try {
                        // When no installed activity can take the Intent but it names a package,
                        // the Play Store search for that package opens instead.
                        if (context.getPackageManager()
                                .resolveActivity(intent, 0) == null) {
                            String packagename = intent.getPackage();
                            if (packagename != null) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        return false;
                    }

                    if (intent != null) {
                        // sanitize the Intent, ensuring web pages can not bypass browser
                        // security (only access to BROWSABLE activities).
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                    }
                    try {
                        // startActivityIfNeeded returns false when the Intent would resolve to the
                        // current activity; in that case, or when nothing is found, control falls
                        // through to the generic fallback at the end.
                        if (getActivity().startActivityIfNeeded(intent, -1)) {
                            return true;
                        }
                    } catch (ActivityNotFoundException ex) {
                        ErrorLogger.log(ex);
                    }
                } else {
                    // The MIME type is derived from the URL alone. Video, audio and image URLs
                    // open in WebActionActivity, application types other than xhtml are
                    // downloaded, and everything else, including a null type, opens in
                    // WebBrowserActivity.
                    String mime = MimeUtils.getMimeType(url);
                    if (mime != null && (mime.contains("video") || mime.contains("audio") || mime.contains("image"))) {
                        Intent intent = new Intent(getActivity(), WebActionActivity.class);
                        intent.putExtra("URL", url);
                        getActivity().startActivity(intent);
                    } else if (mime != null && (mime.contains("application") && !mime.contains("xhtml") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)) {
                        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // Without storage permission, it only requests permission with code 123
                        // and still returns true, so this tap downloads nothing.
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {

                            // The download request is built the same way as in the WebView's
                            // download listener; changes to one usually belong in both.
                            context.fileManager.createDownloadDirectory();
                            DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            String fileName = context.fileManager.getFileName(null, url, mime);
                            request.setDestinationUri(context.fileManager.getDownloadUri(fileName));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }
                            // The user's Wi-Fi-only preference limits which networks the download
                            // may use, and roaming is refused in both cases.
                            if (context.preferences.isWifiOnlyDownload()) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                            }
                            request.setAllowedOverRoaming(false);
                            request.setTitle(fileName);
                            request.setDescription(url);
                            request.setMimeType(mime);
                            dm.enqueue(request);
                            Toast.makeText(context, getString(R.string.downloading) + ": " + fileName, Toast.LENGTH_LONG).show();
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.storage_rationale), 123, perms);
                        }
                    } else {
                        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                        intent.putExtra("URL", url);
                        getActivity().startActivity(intent);
                    }
                    // Every http and https URL that reaches this branch is reported as handled, so
                    // this WebView itself never loads it.
                    return true;
                }
            } catch (Exception ex) {
                // Any exception thrown while routing the URL leads to the generic ACTION_VIEW
                // fallback below.
                ErrorLogger.log(ex);
            }

            try {
                // As a last resort the system picks a handler; if none exists, false lets the
                // WebView load the URL itself.
                final Intent openNewPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(openNewPageIntent);
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        /**
         * Reloads the module's own content, either the remote link with the language header or the
         * stored HTML under baseUrl. The comment login and logout steps below use it to return to
         * the page.
         */
        private void loadContent(WebView view) {
            try {
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(context));
                    view.loadUrl(web.getData(), extraHeaders);
                } else {
                    view.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Marks the page as loading and rebuilds the menu so cancel replaces refresh;
            // getActivity() is checked because callbacks can arrive after detach.
            loaded = false;
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }

            // The exact base URL is the stored HTML or the error page, which need no further
            // handling.
            if (url.equals("http://wellaren_base")) {
                return;
            }

            // Comments
            if (url.startsWith("http://comment")) {
                loadContent(view);
                return;
            } else if (url
                    .startsWith("http://disqus.com/_ax/google/complete/")
                    || url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After a normal load, loaded becomes true and the menu is rebuilt. After a load that
            // followed a mid-load navigation, navigated is cleared instead and loaded stays false
            // until the next finish.
            if (!navigated) {
                loaded = true;
            }

            if (loaded && !navigated) {
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            } else {
                navigated = false;
            }

            // Comments
            if (url.startsWith("http://disqus.com/logout")) {
                // Clears cookies for all sites in this WebView, reloads the module content and
                // drops the back history so Back does not return to the comment pages.
                CookieManager.getInstance().removeAllCookie();
                loadContent(view);
                webView.clearHistory();
            } else if (url.startsWith("http://disqus.com/next/login-success/") ||
                    url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
                loadContent(view);
                webView.clearHistory();
            }
        }
    }

    @SuppressLint({
            "SetJavaScriptEnabled", "AddJavascriptInterface"
    })
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            progressBar = (ProgressBar) view.findViewById(R.id.web_progress);
            progressBar.setMax(100);

            webView = (WebView) view.findViewById(R.id.web);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                // DOM storage is needed by pages that use localStorage; it is only switched on
                // from the API level where the setting exists.
                webView.getSettings().setDomStorageEnabled(true);
            }
            // Form and password saving are off, so nothing typed into pages is kept by the
            // WebView.
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);
            // JavaScript must be enabled for the page to reach the bridge registered below; pages
            // cannot open windows by themselves.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);


            // Every request uses the user agent stored in the application context instead of the
            // WebView's default.
            webView.getSettings().setUserAgentString(context.userAgent);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setGeolocationEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setDisplayZoomControls(false);
            }

            webView.getSettings().setUseWideViewPort(false);

            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // The chrome client needs the activity for its context, and the view client shares the
            // fragment's state fields.
            webView.setWebChromeClient(new PageChromeClient((AppCompatActivity) getActivity()));
            webView.setWebViewClient(new PageViewClient());
            webView.setFocusableInTouchMode(true);
            webView.setFocusable(true);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,
                                            long contentLength) {
                    // Before Gingerbread, DownloadManager is not available, so the download URL is
                    // handed to any app that can view it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return;
                    }

                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // Without storage permission, it only asks for permission with code 123, and
                    // this download is not started.
                    if (EasyPermissions.hasPermissions(getActivity(), perms)) {

                        context.fileManager.createDownloadDirectory();

                        // Uses the application context to get the DownloadManager, unlike the link
                        // handler, which uses the activity.
                        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        // The file name comes from the URL and the MIME type reported by the
                        // server; content-disposition is not used.
                        String fileName = context.fileManager.getFileName(null, url, mimetype);
                        request.setDestinationUri(context.fileManager.getDownloadUri(fileName));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        } else {
                            request.setShowRunningNotification(true);
                        }
                        if (context.preferences.isWifiOnlyDownload()) {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        } else {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                        }
                        request.setAllowedOverRoaming(false);
                        request.setTitle(fileName);
                        request.setDescription(url);
                        request.setMimeType(mimetype);
                        dm.enqueue(request);
                        Toast.makeText(context,
                                getString(R.string.downloading) + ": " + fileName,
                                Toast.LENGTH_LONG).show();
                    } else {
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.storage_rationale), 123, perms);
                    }
                }
            });

            // Page scripts can reach JsBridge's annotated methods as the global "WellaRen".
            webView.addJavascriptInterface(new JsBridge(getActivity()), "WellaRen");

            try {
                // createInstance must run before CookieSyncManager.getInstance, which throws
                // otherwise; any error here is logged without stopping the page load.
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, WebViews refuse third-party cookies by default, and this
                    // allows them for this WebView.
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                CookieSyncManager.getInstance().sync();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            if (savedInstanceState != null) {
                // On recreation, the WebView restores the history saved in onSaveInstanceState
                // instead of loading the content again.
                webView.restoreState(savedInstanceState);
            } else {
                if (web.getType().equals("Link")) {
                    // for proper language
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(context));
                    webView.loadUrl(web.getData(), extraHeaders);
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
                // A fresh load clears any error state left from an earlier view.
                needsReload = false;
            }
            // Records a visit for the module's GUID each time the view is set up.
            context.eventTracker.trackModule(module.getGuid());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            // WebView.onPause is public from Honeycomb; on older versions it is called through
            // reflection, and a failure is only printed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
            else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause").invoke(webView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Clearing lastUrl lets the user open the same link again after coming back from the
        // activity it launched.
        lastUrl = null;

        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            }
            else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onResume").invoke(webView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The cast requires the host to be MainActivity and fails with a ClassCastException
        // otherwise.
        ActionBar ab = ((MainActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_cancel) {
            // Stops the current load and rebuilds the menu.
            webView.stopLoading();
            getActivity().supportInvalidateOptionsMenu();
        } else if (itemId == R.id.menu_refresh) {

            // After an error, reload() would only reload the error page, so the original content
            // is loaded again and the flag is cleared.
            if (needsReload) {
                if (web.getType().equals("Link")) {
                    // for proper language
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LocaleHelper.getAcceptLanguage(context));
                    webView.loadUrl(web.getData(), extraHeaders);
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
                needsReload = false;
            } else {
                // Link modules reload the current page, while HTML modules are drawn again from
                // the stored data.
                if (web.getType().equals("Link")) {
                    webView.reload();
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
            }
            getActivity().supportInvalidateOptionsMenu();
        } else if (itemId == R.id.menu_forward) {
            webView.goForward();
            getActivity().supportInvalidateOptionsMenu();
        } else if (itemId == R.id.menu_backward) {
            webView.goBack();
            getActivity().supportInvalidateOptionsMenu();
        }
        // Always defers to the superclass, so every item reports the result from Fragment's
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_fragment_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Back and forward are only visible when the WebView has history in that direction, and
        // both are hidden before the WebView exists.
        if (webView != null && webView.canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }

        if (webView != null && webView.canGoForward()) {
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }

        // While loading, or after a mid-load navigation, cancel is shown in place of refresh.
        if (loaded && !navigated) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(true);
        } else {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_refresh).setVisible(false);
        }

        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        MenuItem cancel = menu.findItem(R.id.menu_cancel);
        MenuItem forward = menu.findItem(R.id.menu_forward);
        MenuItem backward = menu.findItem(R.id.menu_backward);

        // Icons follow the current theme, with light icons for the dark theme and dark icons
        // otherwise.
        if (context.themeManager.getThemeType() == ThemeManager.ThemeType.DARK) {
            refresh.setIcon(R.drawable.ic_refresh_white_24dp);
            cancel.setIcon(R.drawable.holo_dark_navigation_cancel);
            forward.setIcon(R.drawable.holo_dark_navigation_forward);
            backward.setIcon(R.drawable.holo_dark_navigation_back);
        } else {
            refresh.setIcon(R.drawable.ic_refresh_black_24dp);
            cancel.setIcon(R.drawable.holo_light_navigation_cancel);
            forward.setIcon(R.drawable.holo_light_navigation_forward);
            backward.setIcon(R.drawable.holo_light_navigation_back);
        }

        // HTML modules never show refresh, which overrides the choice above; Link modules repeat
        // that choice.
        if (web.getType().equals("Link")) {
            refresh.setVisible(loaded && !navigated);
        } else {
            refresh.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView history goes into the fragment's bundle and is read back by restoreState in
        // onViewCreated.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 1 is used by every chooser started in PageChromeClient, so this answers
        // whichever callback is pending.
        if (requestCode == 1) {

            if (fileUploadCallback != null) {
                // A cancelled pick or a missing Intent gives null, and null is still passed on so
                // the pending WebView request is completed.
                Uri result = (intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData());
                if (result != null) {
                    String path = FileUtils.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    fileUploadCallback.onReceiveValue(uri);
                } else {
                    fileUploadCallback.onReceiveValue(null);
                }
            }

            if (fileUploadCallbacks != null) {
                Uri result = (intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData());
                if (result != null) {
                    String path = FileUtils.getPath(getActivity(), result);
                    Uri uri = Uri.fromFile(new File(path));
                    fileUploadCallbacks.onReceiveValue(new Uri[]{uri});
                } else {
                    fileUploadCallbacks.onReceiveValue(null);
                }
            }
            // Both callbacks are cleared so that a later result cannot answer an old request
            // twice.
            fileUploadCallback = null;
            fileUploadCallbacks = null;
        }
    }


    /**
     * Methods are exposed to page scripts under the global name "WellaRen"; the field holds the
     * activity given in onViewCreated.
     */
    public final class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // Shows whatever text the page passes, as a short toast.
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getDisplayTheme() {
            // The outer fragment's context is named explicitly because this class's own context
            // field hides it; the result is the current theme's primary background color value.
            return WebPageFragment.this.context.themeManager.theme.PrimaryBgColor;
        }
    }
}
