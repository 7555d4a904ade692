/*
 * Talks to each forum module's server over HTTP and keeps one session for the whole app.
 * getAccount caches a ForumAccount per module id and marks it current. The load methods and
 * getStatistics go through getAccount, then request, and copy the reply's data only on success.
 * login posts to the current account, so an account must be fetched first. Its token and secret go
 * into shared fields that every later request sends, and into per-module preferences from which
 * restoreSession reloads them.
 */
package com.wellaren.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.entity.forum.ForumAccount;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.manager.DbManager;
import com.wellaren.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's forum client: one ForumAccount per forum module, and the session of the account that
 * was last asked for. Replies are JSON objects {"success", "message", "data"}.
 */
public final class UserSession {
    /**
     * A reply without "success" gives false; message and data stay null when the reply lacks them.
     */
    public static final class ApiResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    /**
     * One token and secret shared by all accounts; login or restoreSession for any module replaces
     * them.
     */
    public String sessionToken;
    public String sessionSecret;

    private final DbManager dbManager;
    private final SharedPreferences sessions;
    /**
     * Cached per module id, so repeated calls return the same account and keep the data loaded
     * into it.
     */
    private final Map<Long, ForumAccount> accounts = new HashMap<Long, ForumAccount>();
    /**
     * The account of the latest getAccount call; login signs in to it.
     */
    private ForumAccount current;

    public UserSession(Context context, DbManager dbManager) {
        this.dbManager = dbManager;
        sessions = context.getSharedPreferences("forum_sessions", Context.MODE_PRIVATE);
    }

    /** The account of this forum module; its server address is the module's setting. */
    public synchronized ForumAccount getAccount(long id) {
        ForumAccount account = accounts.get(id);
        if (account == null) {
            // Expects the id to name a stored module, whose setting is the server address.
            account = new ForumAccount(id, dbManager.getModule(id).getSetting());
            accounts.put(id, account);
        }
        current = account;
        return account;
    }

    public ApiResult<JSONObject> loadForum(long id) throws IOException, JSONException {
        ForumAccount account = getAccount(id);
        ApiResult<JSONObject> result = request(account, "/forum", null);
        if (result.success) {
            ForumAccount.Forum forum = new ForumAccount.Forum();
            // Missing strings stay null, and missing booleans read false, leaving those features
            // off.
            forum.signUpEnabled = result.data.optString("signUpEnabled", null);
            forum.peopleVisible = result.data.optString("peopleVisible", null);
            forum.search = result.data.optBoolean("search");
            forum.privateMessages = result.data.optBoolean("privateMessages");
            forum.conversations = result.data.optBoolean("conversations");
            forum.offline = result.data.optBoolean("offline");
            // The forum info is replaced only on success; a failed load keeps the previous one.
            account.forum = forum;
        }
        return result;
    }

    public boolean hasValidSession() {
        return sessionToken != null;
    }

    /** Signs in to the current account's forum and keeps and stores the session it gives. */
    public ApiResult<JSONObject> login(String user, String password) throws IOException, JSONException {
        // Fetch the module's account first, since current decides the server.
        ApiResult<JSONObject> result = request(current, "/login",
                "user=" + encode(user) + "&password=" + encode(password));
        if (result.success) {
            // If the data lacks "token" or "secret", getString throws before anything is stored.
            sessionToken = result.data.getString("token");
            sessionSecret = result.data.getString("secret");
            // Stored per module: module 4 uses "token_4" and "secret_4".
            sessions.edit().putString("token_" + current.moduleId, sessionToken)
                    .putString("secret_" + current.moduleId, sessionSecret).apply();
        }
        return result;
    }

    /** Fills account.user while a session is held. */
    public ApiResult<JSONObject> loadUser(long id) throws IOException, JSONException {
        ForumAccount account = getAccount(id);
        // Without a token no request is made; the result has success false and null data.
        if (!hasValidSession()) {
            ApiResult<JSONObject> result = new ApiResult<JSONObject>();
            result.message = "Not signed in";
            return result;
        }
        ApiResult<JSONObject> result = request(account, "/user", null);
        if (result.success) {
            ForumAccount.User user = new ForumAccount.User();
            user.id = result.data.getString("id");
            user.name = result.data.getString("name");
            user.avatarUrl = result.data.optString("avatarUrl", null);
            account.user = user;
        }
        return result;
    }

    /** Brings back the session stored for this module; false when there is none. */
    public boolean restoreSession(long id) {
        // Only the token decides; a stored token without a secret still restores, with
        // sessionSecret null. The current account is not changed.
        String token = sessions.getString("token_" + id, null);
        if (token == null) {
            return false;
        }
        sessionToken = token;
        sessionSecret = sessions.getString("secret_" + id, null);
        return true;
    }

    public ApiResult<JSONObject> loadConfig(long id) throws IOException, JSONException {
        ForumAccount account = getAccount(id);
        ApiResult<JSONObject> result = request(account, "/config", null);
        if (result.success) {
            // The whole data object is kept as sent.
            account.config = result.data;
        }
        return result;
    }

    public ApiResult<ForumStatistics> getStatistics(long id) throws IOException, JSONException {
        ApiResult<JSONObject> reply = request(getAccount(id), "/statistics", null);
        ApiResult<ForumStatistics> result = new ApiResult<ForumStatistics>();
        result.success = reply.success;
        result.message = reply.message;
        if (reply.success) {
            result.data = new ForumStatistics();
            // A reply of {"totalThreads":12} gives totalThreads 12 and leaves the other five null.
            result.data.totalThreads = number(reply.data, "totalThreads");
            result.data.totalPosts = number(reply.data, "totalPosts");
            result.data.totalMembers = number(reply.data, "totalMembers");
            result.data.activeMembers = number(reply.data, "activeMembers");
            result.data.totalOnline = number(reply.data, "totalOnline");
            result.data.guestOnline = number(reply.data, "guestOnline");
        }
        return result;
    }

    private static Long number(JSONObject data, String name) throws JSONException {
        // isNull is true both for a missing key and for a JSON null.
        return data.isNull(name) ? null : data.getLong(name);
    }

    private static String encode(String value) throws IOException {
        // Null becomes an empty value, and others are form-encoded: "a b&c" becomes "a+b%26c".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /** A GET, or a form POST when there is a body, with the session when one is held. */
    private ApiResult<JSONObject> request(ForumAccount account, String path, String body)
            throws IOException, JSONException {
        // The path is appended to the account's address as is; each call opens its own connection
        // and disconnects it in finally.
        HttpURLConnection connection = (HttpURLConnection) new URL(account.url + path).openConnection();
        try {
            // Session headers are sent to whichever server is called, whenever a token is held.
            if (sessionToken != null) {
                connection.setRequestProperty("X-Session-Token", sessionToken);
                connection.setRequestProperty("X-Session-Secret", sessionSecret);
            }
            if (body != null) {
                // Turning on output makes this a POST; with no body the request stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Status 400 and above reads the error stream, so error replies are parsed too and
            // must also be JSON, or JSONException is thrown.
            JSONObject reply = new JSONObject(FileUtils.readText(connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream()));
            ApiResult<JSONObject> result = new ApiResult<JSONObject>();
            result.success = reply.optBoolean("success");
            result.message = reply.optString("message", null);
            result.data = reply.optJSONObject("data");
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
