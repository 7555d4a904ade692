/*
 * Tests the web module fragment inside MainActivity. show launches the HTML or LINK module and
 * keeps the activity, its WebView, and the WebViewClient taken from the shadow; each later show
 * replaces all three. Because Robolectric's WebView loads nothing, tests call the client's
 * callbacks by hand. They then check what was loaded, which activity started, and the behaviour of
 * the menu, file chooser, downloads, script bridge and recreation.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.roxutech.bricks.technic.journal.R;
import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.web.WebPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebPageFragmentTest {
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    /**
     * Returns the shadow so tests can read what the fragment loaded into the view.
     */
    private ShadowWebView show(long moduleId) throws Exception {
        activity = Launch.main(moduleId);
        web = (WebView) activity.findViewById(R.id.web);
        client = shadowOf(web).getWebViewClient();
        return shadowOf(web);
    }

    /** Follows a link from a loaded page. */
    private boolean open(String url) {
        // The result is true when the fragment handled the link itself instead of leaving it to
        // the view. The finished-page calls before it matter, since a link with none before it
        // loads in place.
        client.onPageFinished(web, "about:blank");
        client.onPageFinished(web, "about:blank");
        return client.shouldOverrideUrlLoading(web, url);
    }

    private Intent started() {
        // Null when nothing was started since the last call, which the in-place load check relies
        // on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void assertStarted(Class<?> type, String url) {
        Intent intent = started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("URL"));
    }

    /**
     * Checks an intent by its action and data URI only, not by a component.
     */
    private void assertViews(String action, String uri) {
        Intent intent = started();
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void loadsALinkWithTheLanguageHeaderAndInlineHtmlUnderTheBaseUrl() throws Exception {
        // A German locale is expected to become the header "de-DE,de;q=0.8": the full tag first,
        // then the bare language with weight 0.8.
        RuntimeEnvironment.setQualifiers("de-rDE");
        ShadowWebView link = show(Launch.LINK);
        // The LINK module loads the address stored in its module setting, and the view carries the
        // app's user agent.
        assertEquals("http://127.0.0.1:8080/index.html", link.getLastLoadedUrl());
        assertEquals("de-DE,de;q=0.8", link.getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals(Launch.app().userAgent, web.getSettings().getUserAgentString());
        // The first EventTracker log is expected to end with this fixed suffix.
        assertTrue(ShadowLog.getLogsForTag("EventTracker").get(0).msg.endsWith("3f1e9b20-site"));

        // Inline HTML goes through loadDataWithBaseURL under the fixed base URL, so relative links
        // resolve against it.
        ShadowWebView html = show(Launch.HTML);
        assertEquals("http://wellaren_base", html.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html.getLastLoadDataWithBaseURL().data.contains("Welcome"));
    }

    @Test
    public void sendsEachLinkToItsTarget() throws Exception {
        show(Launch.HTML);
        // From Android 9 on, a start from the application context needs a new task.
        Launch.app().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        // Each link below is followed from a loaded page and must be handled (true); the next
        // started intent shows where it went.
        assertTrue(open("http://127.0.0.1:8080/latest.rss"));
        assertViews(Intent.ACTION_VIEW, "http://127.0.0.1:8080/latest.rss");
        // A scheme-relative link is viewed with http: put in front.
        assertTrue(open("//redirect.disqus.com/url?u=1"));
        assertViews(Intent.ACTION_VIEW, "http://redirect.disqus.com/url?u=1");
        assertTrue(open("market://details?id=a.b"));
        assertViews(Intent.ACTION_VIEW, "market://details?id=a.b");
        // The video-id scheme starts a screen with the part after the colon as VIDEO_ID.
        assertTrue(open("wellaren.youtube:abc"));
        assertEquals("abc", started().getStringExtra("VIDEO_ID"));
        // The part after the wellaren.video: prefix is the URL passed to the player.
        assertTrue(open("wellaren.video:http://127.0.0.1/v.mp4"));
        assertStarted(ExoMediaPlayerActivity.class, "http://127.0.0.1/v.mp4");
        // A link under the base URL starts a screen whose URL is only checked to be http.
        assertTrue(open("http://wellaren_base/page.html"));
        assertTrue(started().getStringExtra("URL").startsWith("http://"));
        // The wtai call form keeps only the number after the semicolon and views it as a tel: URI,
        // while a plain tel: link opens the dialer instead.
        assertTrue(open("wtai://wp/mc;5551234"));
        assertViews(Intent.ACTION_VIEW, "tel:5551234");
        assertTrue(open("tel:5551234"));
        assertViews(Intent.ACTION_DIAL, "tel:5551234");
        assertTrue(open("mailto:a@b.c"));
        assertViews(Intent.ACTION_SENDTO, "mailto:a@b.c");
        // A media file link goes to WebActionActivity and an ordinary page to WebBrowserActivity,
        // each with the URL.
        assertTrue(open("http://127.0.0.1/clip.mp4"));
        assertStarted(WebActionActivity.class, "http://127.0.0.1/clip.mp4");
        assertTrue(open("http://127.0.0.1/page.html"));
        assertStarted(WebBrowserActivity.class, "http://127.0.0.1/page.html");
        // An intent link whose package is not installed is expected to open a market search for
        // that package name.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=no.such.app;end"));
        assertViews(Intent.ACTION_VIEW, "market://search?q=pname:no.such.app");
        // A malformed intent link is not handled, so the view would load it itself.
        assertFalse(open("intent:#Intent;S.broken"));

        // While a page loads, an http link loads in place with the language header.
        client.shouldOverrideUrlLoading(web, "http://127.0.0.1/next.html");
        assertNull(started());
        assertEquals("http://127.0.0.1/next.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Accept-Language"));
    }

    /** The screen that this link starts, started with the link's intent. */
    private Activity screen(String link) throws Exception {
        assertTrue(open(link));
        Intent intent = started();
        // Launch.start waits for the new screen's loads, so its content is ready to be checked.
        return Launch.start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    @Test
    public void linkedScreensShowOrPlayWhatTheyAreGiven() throws Exception {
        show(Launch.HTML);
        // Both a page and an image link open the browser screen, whose WebView loads the link and
        // lets further links load in place by returning false.
        for (String link : new String[]{"http://127.0.0.1:9/forum.html", "http://127.0.0.1:9/img/set.jpg"}) {
            Activity browser = screen(link);
            assertTrue(browser instanceof WebBrowserActivity);
            WebView page = (WebView) shadowOf(browser).getContentView();
            assertEquals(link, shadowOf(page).getLastLoadedUrl());
            assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:9/next.html"));
        }
        // The video screen's content is a VideoView given the URL and told to start.
        VideoView video = (VideoView) shadowOf(screen("wellaren.video:http://127.0.0.1/v.mp4")).getContentView();
        assertEquals("http://127.0.0.1/v.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // Registers the clip with a 1000 ms duration and no preparation delay, so the player can
        // be prepared while the screen starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity audio = screen("wellaren.audio:http://127.0.0.1/a.mp3");
        // The player belongs to the app's media manager, so the same object is checked across both
        // taps.
        ShadowMediaPlayer player = shadowOf(Launch.app().mediaManager.player);
        assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
        // The play button's label follows the player: Play while prepared or paused, Pause while
        // started.
        assertEquals("[http://127.0.0.1/a.mp3, Play]", Launch.texts(shadowOf(audio).getContentView()).toString());
        audio.findViewById(R.id.media_play).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("[http://127.0.0.1/a.mp3, Pause]", Launch.texts(shadowOf(audio).getContentView()).toString());
        audio.findViewById(R.id.media_play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
    }

    @Test
    public void refreshAfterAnErrorLoadsTheModuleAgain() throws Exception {
        ShadowWebView shadow = show(Launch.LINK);
        // The test expects an inline error page under the base URL and a toast with the error
        // description.
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1:8080/index.html");
        assertEquals("http://wellaren_base", shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("Page not found"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());

        // The first refresh after an error loads the module's address again rather than reloading;
        // only the second refresh calls reload.
        web.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals("http://127.0.0.1:8080/index.html", shadow.getLastLoadedUrl());
        assertEquals(0, shadow.getReloadInvocations());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void menuFollowsHistoryLoadingAndTheme() throws Exception {
        ShadowWebView shadow = show(Launch.LINK);
        Menu menu = Launch.menu(activity);
        assertTrue(menu.findItem(R.id.menu_refresh).isVisible());
        assertFalse(menu.findItem(R.id.menu_cancel).isVisible());
        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        assertFalse(menu.findItem(R.id.menu_forward).isVisible());
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());

        // With three entries and one step back, the view stands in the middle, so both back and
        // forward are possible.
        shadow.pushEntryToHistory("http://127.0.0.1/1");
        shadow.pushEntryToHistory("http://127.0.0.1/2");
        shadow.pushEntryToHistory("http://127.0.0.1/3");
        web.goBack();
        // A started page counts as loading, which shows the cancel item.
        client.onPageStarted(web, "http://127.0.0.1/2", null);
        // A LIGHT primary colour switches the back icon to the light variant.
        Launch.app().themeManager.theme.PrimaryBgColor = "LIGHT";
        menu = Launch.menu(activity);
        assertTrue(menu.findItem(R.id.menu_cancel).isVisible());
        assertTrue(menu.findItem(R.id.menu_backward).isVisible());
        assertTrue(menu.findItem(R.id.menu_forward).isVisible());
        assertEquals(R.drawable.holo_light_navigation_back, shadowOf(menu.findItem(R.id.menu_backward).getIcon()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.menu_forward);
        assertEquals(1, shadow.getGoForwardInvocations());

        show(Launch.HTML);
        // The HTML module has no refresh item.
        assertFalse(Launch.menu(activity).findItem(R.id.menu_refresh).isVisible());
    }

    /**
     * Answers any query with one row whose _data column is a fixed storage path, so a content URI
     * from the chooser can be turned into a file path; the other operations do nothing.
     */
    public static final class PickedFiles extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{"/storage/picked.png"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void answersTheFileChooserWithThePickedFileOrNull() throws Exception {
        Robolectric.setupContentProvider(PickedFiles.class, "picked");
        show(Launch.HTML);
        // A one-element array lets the lambda store the value the callback receives.
        final Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> answer[0] = value;
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/7")));
        // The content URI comes back as a file URI of the provider's path.
        assertEquals(Uri.parse("file:///storage/picked.png"), answer[0][0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///storage/a.txt")));
        // A file URI is passed through unchanged.
        assertEquals(Uri.parse("file:///storage/a.txt"), answer[0][0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers the callback with null.
        assertNull(answer[0]);
        // A second result for the same chooser leaves the marker array untouched, showing that the
        // callback is answered once per chooser.
        answer[0] = new Uri[0];
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(0, answer[0].length);
    }

    @Test
    public void downloadsWithThePermissionAndAsksForItWithout() throws Exception {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        show(Launch.HTML);
        // The URL has no extension, so the expected report.pdf file name takes its extension from
        // the application/pdf type; the file goes under a WellaRen folder.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1/files/report", "agent", "", "application/pdf", 10);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertTrue(request.getDestination().getPath().endsWith("/WellaRen/report.pdf"));
        // Without the wifi_only_download preference, both mobile and Wi-Fi networks are allowed.
        assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("wifi_only_download", true).apply();
        // A .zip link followed from a page also starts a download, typed from its extension and
        // limited to Wi-Fi by the preference set above.
        assertTrue(open("http://127.0.0.1/files/book.zip"));
        request = shadowOf(downloads.getRequest(1));
        assertEquals("application/zip", request.getMimeType());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied, no third request is queued, and the permission is asked for
        // with request code 123.
        assertTrue(open("http://127.0.0.1/files/other.zip"));
        assertEquals(2, downloads.getRequestCount());
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void scriptBridgeToastsAndGivesTheTheme() throws Exception {
        show(Launch.HTML);
        // The bridge is registered under the script name WellaRen.
        WebPageFragment.JsBridge bridge = (WebPageFragment.JsBridge) shadowOf(web).getJavascriptInterface("WellaRen");
        bridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The default theme is expected to report DARK.
        assertEquals("DARK", bridge.getDisplayTheme());
    }

    @Test
    public void commentPagesReloadTheModule() throws Exception {
        ShadowWebView shadow = show(Launch.HTML);
        CookieManager.getInstance().setCookie("http://disqus.com", "session=1");
        // Each assertNotSame compares the last inline load with the new one and keeps the new one
        // for the next check, so every step must have loaded the module again.
        Object before = shadow.getLastLoadDataWithBaseURL();
        // Finishing the comment service's logout page clears cookies and history and reloads the
        // module.
        client.onPageFinished(web, "http://disqus.com/logout/");
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(shadow.wasClearHistoryCalled());
        assertNotSame(before, before = shadow.getLastLoadDataWithBaseURL());
        client.onPageFinished(web, "http://disqus.com/next/login-success/");
        assertNotSame(before, before = shadow.getLastLoadDataWithBaseURL());
        // Starting a page on a comments host is expected to reload the module as well.
        client.onPageStarted(web, "http://comments.example/thread", null);
        assertNotSame(before, shadow.getLastLoadDataWithBaseURL());
    }

    @Test
    public void recreationRestoresTheViewInsteadOfLoading() throws Exception {
        // Built by hand so that pause, resume and recreate can be driven step by step.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("ModuleId", Launch.LINK)).setup();
        WebView first = (WebView) controller.get().findViewById(R.id.web);
        // The fragment passes the activity's resume and pause on to the WebView.
        assertTrue(shadowOf(first).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(first).wasOnPauseCalled());
        controller.resume().recreate();
        WebView restored = (WebView) controller.get().findViewById(R.id.web);
        assertNotSame(first, restored);
        // The recreated screen gets a new WebView with no URL loaded, so its content is expected
        // to come from saved state rather than a fresh load.
        assertNull(shadowOf(restored).getLastLoadedUrl());
    }
}
