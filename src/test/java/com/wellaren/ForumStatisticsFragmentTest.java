/*
 * Tests the forum statistics screen. One test reaches it from MainActivity's Statistics row
 * against a local ForumServer. The others start it directly against a small HttpServer whose
 * /statistics reply the test sets and whose other paths answer an empty success. Assertions read
 * the visible texts under the content view.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.roxutech.bricks.technic.journal.R;
import com.sun.net.httpserver.HttpServer;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.forumstub.ForumServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    private ForumStatisticsActivity activity;
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, so it is volatile.
     */
    private volatile String reply;

    private ForumStatisticsActivity show() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForumStatisticsActivity.class);
        return activity = Launch.start(ForumStatisticsActivity.class, intent.putExtra("ARG_MODULE_ID", Launch.FORUM));
    }

    private String shown() {
        return String.join(", ", Launch.texts(activity.getWindow().getDecorView().findViewById(android.R.id.content)));
    }

    /** A forum server whose statistics reply is this, set as the forum module's address. */
    private HttpServer answer(String statistics) throws Exception {
        reply = statistics;
        // Only the first call binds a free loopback port; later calls just swap the reply, so the
        // port stays the same between screens. The server is returned so that a test can stop it.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = (exchange.getRequestURI().getPath().equals("/statistics") ? reply
                        : "{\"success\":true,\"data\":{}}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            Launch.setForumPort(server.getAddress().getPort());
        }
        return server;
    }

    @After
    public void stopServer() {
        // Null when the test used ForumServer instead of answer.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void statisticsRowOpensTheForumsCountsAndRefreshShowsNewOnes() throws Exception {
        Properties data = Launch.forumData();
        ForumServer forum = Launch.forum(data);
        try {
            ViewGroup forumCard = (ViewGroup) Launch.main(Launch.FORUM).findViewById(R.id.card_forum);
            // The last row of the forum card is Statistics, as in "Forum, People, Statistics".
            forumCard.getChildAt(forumCard.getChildCount() - 1).performClick();
            Intent fromRow = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            activity = Launch.start(ForumStatisticsActivity.class, fromRow);
            assertEquals("Statistics, Threads, 3, Posts, 6, Members, 3, Active members, 2, Online, 6, Guests online, 4", shown());
            assertEquals("Club forum", Launch.app().userSession.getAccount(Launch.FORUM).config.getString("title"));

            // These changes go into the same Properties object the running server holds, and the
            // refreshed counts are expected to follow them: posts go from 6 to 7, active members
            // from 2 to 3, and guests from 4 to 1,200. Online stays two above guests, at 6 and
            // then 1,202.
            data.setProperty("post.7", "1:3");
            data.setProperty("guests", "1200");
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            Launch.settle();
            assertEquals("Statistics, Threads, 3, Posts, 7, Members, 3, Active members, 3, Online, 1,202, Guests online, 1,200", shown());

            data.setProperty("guests", "0");
            // Request code 111 is expected to reload the screen just as the refresh item does.
            activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
            Launch.settle();
            assertTrue(shown().endsWith("Guests online, 0"));
        } finally {
            forum.stop();
        }
    }

    @Test
    public void longValuesAreCutAndToastedWhole() throws Exception {
        answer("{\"success\":true,\"data\":{\"totalPosts\":1234567890123456789}}");
        show();
        // The row keeps the first 19 characters of the grouped number and adds "..."; tapping the
        // value row, child 1, toasts the whole grouped value.
        assertEquals("Statistics, Posts, 1,234,567,890,123,4...", shown());
        ViewGroup card = (ViewGroup) activity.findViewById(R.id.card_statistics_stats);
        card.getChildAt(1).performClick();
        assertEquals("1,234,567,890,123,456,789", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noStatisticsAFailureOrAnErrorShowTheEmptyView() throws Exception {
        // A null count leaves no rows, so the empty view shows.
        answer("{\"success\":true,\"data\":{\"totalPosts\":null}}");
        show();
        assertEquals("No statistics", shown());

        answer("{\"success\":false,\"message\":\"Statistics are private\"}");
        show();
        assertEquals("No statistics", shown());
        assertEquals("Statistics are private", ShadowToast.getTextOfLatestToast());
        // The returned server is stopped, so the next screen's request cannot connect. The toasts
        // are reset so that the check below shows this failure adds no toast.
        answer("").stop(0);

        ShadowToast.reset();
        show();
        assertEquals("No statistics", shown());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshIconContrastsWithTheActionBar() throws Exception {
        answer("{\"success\":true,\"data\":{}}");
        int[] icons = new int[3];
        // A dark colour, a light colour, then a value that is not a colour. The test expects
        // white, black and white icons, and expects the first log under WellaRen to carry an
        // IllegalArgumentException.
        String[] colours = {"#212121", "#FAFAFA", "dark"};
        for (int i = 0; i < 3; i++) {
            Launch.app().themeManager.theme.ActionBarBgColor = colours[i];
            // A new screen is started for each colour so that its menu is built with the current
            // theme; the resource id the icon was created from identifies which icon it is.
            icons[i] = shadowOf(shadowOf(show()).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId();
        }
        assertEquals(R.drawable.ic_refresh_white_24dp, icons[0]);
        assertEquals(R.drawable.ic_refresh_black_24dp, icons[1]);
        assertEquals(R.drawable.ic_refresh_white_24dp, icons[2]);
        assertTrue(ShadowLog.getLogsForTag("WellaRen").get(0).throwable instanceof IllegalArgumentException);
    }
}
