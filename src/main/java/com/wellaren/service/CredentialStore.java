/*
 * Keeps each forum account's user name and password in a private SharedPreferences file, with one
 * key pair per module id. The sign-in screen writes them, and the account page reads them back to
 * sign in.
 */
package com.wellaren.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.entity.forum.ForumAccount;

/** Each forum account's user name and password, in the app's private preferences. */
public final class CredentialStore {
    private final SharedPreferences store;

    public CredentialStore(Context context) {
        store = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumAccount account) {
        // Keys carry the module id: module 7 uses "user_7" and "password_7". Returns null when
        // nothing is stored.
        return store.getString("user_" + account.moduleId, null);
    }

    public String getPassword(ForumAccount account) {
        return store.getString("password_" + account.moduleId, null);
    }

    /** null clears it. */
    public void setUserName(ForumAccount account, String userName) {
        // apply writes to disk in the background, but later reads see the new value at once.
        store.edit().putString("user_" + account.moduleId, userName).apply();
    }

    public void setPassword(ForumAccount account, String password) {
        // As with the user name, null removes the key.
        store.edit().putString("password_" + account.moduleId, password).apply();
    }
}
