package com.wellaren.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.roxutech.bricks.technic.journal.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumAccount;

/**
 * Asks for the user name and password of the forum module named by "ARG_MODULE_ID" and stores
 * them for its account; the account page signs in with them when it loads again.
 */
public class ForumSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationContext context = (ApplicationContext) getApplicationContext();
                // getAccount also makes this module's account the current one, which the later
                // sign-in uses.
                ForumAccount account = context.userSession.getAccount(getIntent().getLongExtra("ARG_MODULE_ID", 0));
                // Credentials are stored, not checked here; empty fields are stored as empty
                // strings.
                context.credentialStore.setUserName(account, text(R.id.sign_in_user));
                context.credentialStore.setPassword(account, text(R.id.sign_in_password));
                // RESULT_OK makes MainActivity, which asked with request code 3, recreate and show
                // the page again.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }
}
