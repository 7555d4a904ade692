/*
 * Exercises the forum module's account fragment inside MainActivity. Each test starts a local
 * ForumServer from the shipped forum data plus key/value changes, stores credentials for the
 * module's account and launches the screen. It then reads the visible rows of the account and
 * forum cards, taps them by label, and checks which activity starts or what session state changed.
 * The server field is shared with stopServer, so every test must assign it before it ends.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roxutech.bricks.technic.journal.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.entity.forum.ForumAccount;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.forumstub.ForumServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    private ForumServer server;
    private MainActivity activity;
    /**
     * The module's account object from the user session; tests read and change it directly to see
     * or force what the fragment holds.
     */
    private ForumAccount account;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Order matters: the server starts first so its port is written into the module setting, and
     * the credentials are stored before MainActivity launches so the fragment's first load already
     * signs in. A null user and password leave a visitor.
     */
    private void show(String user, String password, String... changes) throws Exception {
        server = Launch.forum(Launch.forumData(changes));
        // From Android 9 on, a start from the application context needs a new task.
        Launch.app().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        account = Launch.app().userSession.getAccount(Launch.FORUM);
        Launch.app().credentialStore.setUserName(account, user);
        Launch.app().credentialStore.setPassword(account, password);
        activity = Launch.main(Launch.FORUM);
    }

    /**
     * Joined with commas in view order, e.g. "Account, Sign in, Sign up"; Launch.texts leaves
     * hidden rows out, which is how tests see that a row is hidden.
     */
    private String texts(int card) {
        return String.join(", ", Launch.texts(activity.findViewById(card)));
    }

    /** Taps the row with this label. */
    private void tap(String label) {
        // The account card is searched before the forum card, and the first exact label match is
        // clicked; rows without a row_label view, such as headers, are skipped.
        for (int card : new int[]{R.id.card_account, R.id.card_forum}) {
            ViewGroup rows = (ViewGroup) activity.findViewById(card);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                TextView text = (TextView) row.findViewById(R.id.row_label);
                if (text != null && text.getText().toString().equals(label)) {
                    row.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Starts made from the application context are recorded here rather than on the activity. A
     * missing ARG_MODULE_ID reads as 0 and fails the module check, and a null from an empty queue
     * fails on the next line.
     */
    private Intent started(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(Launch.FORUM, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    private void startedForResult(Class<?> type, int requestCode) {
        // Starts for a result are recorded on the activity together with the request code the
        // fragment chose.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    @Test
    public void visitorSignsInOrUpAndSeesTheForum() throws Exception {
        show(null, null);
        assertEquals("Account, Sign in, Sign up", texts(R.id.card_account));
        assertEquals("Forum, People, Statistics", texts(R.id.card_forum));
        tap("Sign in");
        // The test expects Sign in to use request code 3 and Sign up to use code 7.
        startedForResult(ForumSignInActivity.class, 3);
        tap("Sign up");
        startedForResult(ForumSignUpActivity.class, 7);
        tap("People");
        started(ForumPeopleActivity.class);
        tap("Statistics");
        started(ForumStatisticsActivity.class);
    }

    /** Taps Sign in, fills the screen it starts, taps its button and hands its result back. */
    private void signIn(ActivityController<MainActivity> main, String password) throws Exception {
        tap("Sign in");
        // The request intent is kept so that the same one can be handed back to receiveResult,
        // which matches it to its request code.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumSignInActivity screen = Launch.start(ForumSignInActivity.class, request);
        ((TextView) screen.findViewById(R.id.sign_in_user)).setText("alice");
        ((TextView) screen.findViewById(R.id.sign_in_password)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        // The sign-in screen finishes after its button whatever the password, so the result code
        // it sets decides what the fragment does next.
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), null);
        // Lets the fragment's reload finish before the cards are read; the activity is then taken
        // from the controller again.
        Launch.settle();
        activity = main.get();
    }

    @Test
    public void signInStoresTheUserAndTheReloadedPageSignsIn() throws Exception {
        server = Launch.forum(Launch.forumData());
        // Built here instead of through show, so no credentials are stored and signIn has a
        // controller to read the activity from.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("ModuleId", Launch.FORUM)).setup();
        Launch.settle();
        activity = main.get();
        // A wrong password leaves the visitor rows; only the second, correct sign-in shows the
        // user name as the card header.
        signIn(main, "wrong");
        assertEquals("Account, Sign in, Sign up", texts(R.id.card_account));
        signIn(main, "alice-pass");
        assertEquals("alice, Messages, Conversations, Profile, Sign out", texts(R.id.card_account));
    }

    @Test
    public void signedInUserSeesAndOpensWhatTheForumAllows() throws Exception {
        show("alice", "alice-pass");
        assertEquals("alice, Messages, Conversations, Profile, Sign out", texts(R.id.card_account));
        // The account card's header carries the avatar URL, which ends with the signed-in user's
        // id, the same 1 later passed as ARG_USER_ID.
        CardWithList card = (CardWithList) ((CardViewNative) activity.findViewById(R.id.card_account)).getCard();
        assertTrue(((ForumAccountFragment.ForumAccountCard.ForumAccountHeader) card.header).avatarUrl.endsWith("/avatar/1.png"));
        tap("Messages");
        started(ForumMessageActivity.class);
        tap("Conversations");
        started(ForumConversationActivity.class);
        tap("Profile");
        Intent profile = started(ForumProfileActivity.class);
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));

        // The menu is rebuilt so that item visibility reflects the signed-in state.
        Menu menu = Launch.menu(activity);
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        // Expanded first so that the last assert can show that submitting a query collapses the
        // search view again.
        menu.findItem(R.id.menu_search).expandActionView();
        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Calls the fragment's query listener directly, as the search view would on submit.
        fragment.onQueryTextSubmit("meetups");
        assertEquals("meetups", started(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(menu.findItem(R.id.menu_search).isActionViewExpanded());
    }

    @Test
    public void wrongPasswordSignUpOffAndOfflineForumHideTheirRows() throws Exception {
        // A wrong password, sign-up disabled, an offline forum and search turned off together drop
        // Sign up, People and the search item; Sign in and Statistics stay.
        show("bob", "wrong", "forum.signUpEnabled", "0", "forum.offline", "true", "forum.search", "false");
        assertEquals("Account, Sign in", texts(R.id.card_account));
        assertEquals("Forum, Statistics", texts(R.id.card_forum));
        assertFalse(Launch.menu(activity).findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void signOutAsksThenClearsUserCredentialsAndSession() throws Exception {
        // With private messages and conversations off, bob's card shows only Profile and Sign out.
        show("bob", "bob-pass", "forum.privateMessages", "false", "forum.conversations", "false");
        assertEquals("bob, Profile, Sign out", texts(R.id.card_account));
        tap("Sign out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels, so the user and the stored password are kept.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("bob", account.user.name);
        assertEquals("bob-pass", Launch.app().credentialStore.getPassword(account));

        tap("Sign out");
        // Confirming clears the account's user, both stored credentials, and the session token and
        // secret.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.settle();
        assertNull(account.user);
        assertNull(Launch.app().credentialStore.getUserName(account));
        assertNull(Launch.app().credentialStore.getPassword(account));
        assertNull(Launch.app().userSession.sessionToken);
        assertNull(Launch.app().userSession.sessionSecret);
        // After sign-out, a refresh shows the visitor rows again, Sign up included.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Launch.settle();
        assertEquals("Account, Sign in, Sign up", texts(R.id.card_account));
    }

    @Test
    public void refreshAndResult111LoadAgain() throws Exception {
        show(null, null);
        // Credentials are stored only after the visitor screen is shown, so only a reload can make
        // them take effect.
        Launch.app().credentialStore.setUserName(account, "alice");
        Launch.app().credentialStore.setPassword(account, "alice-pass");
        // The test expects request code 111, with any result code and no data, to make the
        // fragment load again and sign in.
        activity.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, 0, null);
        Launch.settle();
        assertTrue(texts(R.id.card_account).startsWith("alice"));

        // Clearing the user and token while a wrong password is stored checks that refresh signs
        // in from the stored credentials rather than keeping the earlier session.
        account.user = null;
        Launch.app().userSession.sessionToken = null;
        Launch.app().credentialStore.setPassword(account, "wrong");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Launch.settle();
        assertEquals("Account, Sign in, Sign up", texts(R.id.card_account));
    }
}
