/*
 * Keeps the device's FCM token registered with the backend and records the result in the private
 * lsh_push preferences: the saved token, the time of the last success, the last error and a repair
 * marker. sync is the usual entry point. It requires Firebase to initialise and the ApiClient
 * token store to hold a refresh token. When the stored repair marker is below REPAIR_VERSION it
 * deletes and refetches the token once; otherwise it re-sends the saved token and asks Firebase
 * for the current one. forceRepair runs the delete-and-refetch without the marker check. The small
 * getters expose the saved state, and unregister posts the saved token for removal before running
 * its callback.
 */
package com.lanralor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public final class PushManager {
    private static final String PREFS = "lsh_push";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_OK_AT = "last_ok_at";
    private static final String KEY_ERROR = "last_error";
    private static final String KEY_REPAIR_VERSION = "repair_version";
    /**
     * Compared with the stored repair_version, which reads as 0 when absent; while the stored
     * value is lower, the next sync runs the repair and writes this value, so later syncs skip it.
     */
    private static final int REPAIR_VERSION = 149;

    private PushManager() {}

    public static void sync(Context context) {
        Context app = context.getApplicationContext();
        // If initialisation fails, only an error text is stored; the saved token is left as it is.
        if (!FirebaseConfig.init(app)) {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_ERROR, "Firebase APK config is not initialized")
                    .apply();
            return;
        }
        // When LoveSpaceApp.get() returns null, a fresh ApiClient is built from the application
        // context.
        ApiClient api = LoveSpaceApp.get() == null ? new ApiClient(app) : LoveSpaceApp.get().api();
        // Without a refresh token, sync returns without recording any error.
        if (!api.tokens().hasRefresh()) {
            return;
        }
        try { FirebaseMessaging.getInstance().setAutoInitEnabled(true); } catch (Exception ignored) {}
        SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The marker is written and the token and error are cleared before deleteToken starts, so
        // the repair runs once even if later steps fail. addOnCompleteListener fires on both
        // success and failure, so a new token is requested either way.
        if (sp.getInt(KEY_REPAIR_VERSION, 0) < REPAIR_VERSION) {
            sp.edit().putInt(KEY_REPAIR_VERSION, REPAIR_VERSION).remove(KEY_TOKEN).remove(KEY_ERROR).apply();
            try {
                FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> requestFreshToken(app));
            } catch (Exception error) {
                sp.edit().putString(KEY_ERROR, String.valueOf(error.getMessage())).apply();
                requestFreshToken(app);
            }
            return;
        }
        // The saved token is sent first, then a fresh one is fetched; if Firebase returns the same
        // token, the server receives it twice.
        String token = sp.getString(KEY_TOKEN, "");
        if (token != null && !token.trim().isEmpty()) {
            register(app, token.trim());
        }
        requestFreshToken(app);
    }

    /**
     * A successful, non-blank result is trimmed and registered; otherwise the task's exception
     * message, or a fixed text when the task has no exception, is stored as the last error.
     */
    private static void requestFreshToken(Context app) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null && !task.getResult().trim().isEmpty()) {
                register(app, task.getResult().trim());
            } else {
                String error = task.getException() == null ? "Не удалось получить FCM token" : String.valueOf(task.getException().getMessage());
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ERROR, error).apply();
            }
        });
    }

    /**
     * Null or blank tokens are ignored. The token is saved locally before the refresh-token check,
     * so a token received while signed out is kept for a later sync to send. An exception while
     * building the request is swallowed.
     */
    public static void register(Context context, String rawToken) {
        if (rawToken == null || rawToken.trim().isEmpty()) return;
        String token = rawToken.trim();
        Context app = context.getApplicationContext();
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
        ApiClient api = LoveSpaceApp.get() == null ? new ApiClient(app) : LoveSpaceApp.get().api();
        if (!api.tokens().hasRefresh()) return;
        try {
            String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject body = new JSONObject().put("token", token).put("device_id", androidId == null ? "" : androidId);
            api.post("push/register.php", body, true, new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject json) {
                    // A success clears the last error and stamps the current time in milliseconds,
                    // which lastOkAt reads back.
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ERROR).putLong(KEY_OK_AT, System.currentTimeMillis()).apply();
                }
                @Override public void onError(ApiException exception) {
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ERROR, exception.getMessage()).apply();
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Unlike sync, the token and error are cleared and the marker is set before Firebase
     * initialisation is checked, and there is no refresh-token check here; register still skips
     * the post when no refresh token exists.
     */
    public static void forceRepair(Context context) {
        Context app = context.getApplicationContext();
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).remove(KEY_ERROR).putInt(KEY_REPAIR_VERSION, REPAIR_VERSION).apply();
        if (!FirebaseConfig.init(app)) {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_ERROR, "Firebase APK config is not initialized")
                    .apply();
            return;
        }
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> requestFreshToken(app));
        } catch (Exception error) {
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ERROR, String.valueOf(error.getMessage())).apply();
            requestFreshToken(app);
        }
    }

    /**
     * Returns at most the last 10 characters, prefixed with an ellipsis: a 152-character token
     * gives "…" plus characters 142 to 151. A token of 10 characters or fewer is returned whole,
     * and no token gives "".
     */
    public static String tokenSuffix(Context context) {
        String token = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
        if (token == null || token.isEmpty()) return "";
        int len = token.length();
        return len <= 10 ? token : "…" + token.substring(len - 10);
    }

    public static boolean hasSavedToken(Context context) {
        return !context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "").isEmpty();
    }

    public static String lastError(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ERROR, "");
    }

    public static long lastOkAt(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_OK_AT, 0);
    }

    /**
     * done runs once on each path shown: no saved token or no refresh token, a server success, a
     * server error, or an exception while building the request. The saved token is not removed
     * from preferences here.
     */
    public static void unregister(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        String token = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
        ApiClient api = LoveSpaceApp.get() == null ? new ApiClient(app) : LoveSpaceApp.get().api();
        if (token == null || token.isEmpty() || !api.tokens().hasRefresh()) {
            if (done != null) done.run();
            return;
        }
        try {
            JSONObject body = new JSONObject().put("token", token);
            api.post("push/unregister.php", body, true, new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject json) { if (done != null) done.run(); }
                @Override public void onError(ApiException exception) { if (done != null) done.run(); }
            });
        } catch (Exception ignored) {
            if (done != null) done.run();
        }
    }
}
