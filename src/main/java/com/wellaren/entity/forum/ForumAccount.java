/*
 * Holds what the app knows of one forum module: its id, its server address, and the forum info,
 * signed-in user and config that UserSession fills in after each successful reply. Those three
 * start null. The can* and isOffline checks then answer false until the forum info arrives.
 */
package com.wellaren.entity.forum;

import org.json.JSONObject;

/** The app's account with one forum module: the forum's info, the signed-in user and the config. */
public final class ForumAccount {
    public final long moduleId;
    /** The forum server's address, the module's setting. */
    public final String url;
    /**
     * Null until the forum info has loaded.
     */
    public Forum forum;
    /**
     * Null until a user has loaded; isSignedIn only tests this.
     */
    public User user;
    public JSONObject config;

    public ForumAccount(long moduleId, String url) {
        this.moduleId = moduleId;
        this.url = url;
    }

    public static final class Forum {
        /**
         * These two are kept as sent, null when the reply lacks them.
         */
        public String signUpEnabled;
        public String peopleVisible;
        public boolean search;
        public boolean privateMessages;
        public boolean conversations;
        public boolean offline;
    }

    public static final class User {
        public String id;
        public String name;
        public String avatarUrl;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean canSearch() {
        return forum != null && forum.search;
    }

    public boolean canMessage() {
        return forum != null && forum.privateMessages;
    }

    public boolean canConverse() {
        return forum != null && forum.conversations;
    }

    public boolean isOffline() {
        return forum != null && forum.offline;
    }
}
