package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.web.WebPageFragment;

/**
 * The start: shows the module named by the long extra "ModuleId", else the first module, as its
 * web page or its forum account page. A sign-in (request code 3) that stored new credentials
 * shows the page again, and the account page then signs in with them.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, including the recreate() after sign-in, the fragment manager restores the
        // shown fragment itself, so it is kept rather than replaced by a fresh one.
        if (savedInstanceState != null) {
            return;
        }
        ApplicationContext context = (ApplicationContext) getApplicationContext();
        // Without the extra, the module with the lowest id is shown.
        long moduleId = getIntent().getLongExtra("ModuleId", context.dbManager.getFirstModuleId());
        Bundle arguments = new Bundle();
        Fragment fragment;
        // The two fragments read their module id under different argument keys.
        if ("Forum".equals(context.dbManager.getModule(moduleId).getType())) {
            fragment = new ForumAccountFragment();
            arguments.putLong("ARG_MODULE_ID", moduleId);
        } else {
            fragment = new WebPageFragment();
            arguments.putLong("ModuleId", moduleId);
        }
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 is the sign-in request code; recreating reloads the account page, which then signs in
        // with the newly stored credentials.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            recreate();
        }
    }

    public void refreshMenu() {
        supportInvalidateOptionsMenu();
    }
}
