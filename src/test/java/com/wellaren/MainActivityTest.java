/*
 * Checks which fragment MainActivity puts in the content view: with no ModuleId extra, the web
 * page fragment of the first module; with the forum module's id, the account fragment.
 */
package com.wellaren;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.web.WebPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The shown fragment is the one held in android.R.id.content.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void startsTheFirstModuleOrTheNamedOne() throws Exception {
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(first) instanceof WebPageFragment);
        assertTrue(shown(Launch.main(Launch.FORUM)) instanceof ForumAccountFragment);
    }
}
