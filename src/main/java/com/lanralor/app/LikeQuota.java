/*
 * Tracks a per-user, per-day count of remaining likes in SharedPreferences, under keys prefixed
 * "u<id>_". Each read or write goes through ensureToday, which resets the count to 50 when the
 * stored day differs from the device's local date. reserveLike takes one like before a request and
 * restoreOne returns it. Server responses overwrite the count through syncFromJson, or through
 * syncAfterLike, which never raises it. Every stored value is clamped to 0..50.
 */
package com.lanralor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Локальный счётчик лимита лайков: не больше 50 в сутки на пользователя. */
public final class LikeQuota {
    public static final int MAX_PER_DAY = 50;

    private static final String PREFS = "lsh_like_quota";

    private LikeQuota() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String userPrefix(int userId) {
        // Negative ids fold into the same "u0_" prefix as id 0.
        return "u" + Math.max(0, userId) + "_";
    }

    private static String today() {
        // Uses the device's local date; Locale.US keeps the digits ASCII, so stored days compare
        // reliably.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static void ensureToday(Context context, int userId) {
        SharedPreferences sp = prefs(context);
        String prefix = userPrefix(userId);
        String day = sp.getString(prefix + "day", "");
        String now = today();
        // A first-ever call finds the default "" and also resets to the full quota.
        if (!now.equals(day)) {
            sp.edit()
                    .putString(prefix + "day", now)
                    .putInt(prefix + "remaining", MAX_PER_DAY)
                    .apply();
        }
    }

    public static int remaining(Context context, int userId) {
        ensureToday(context, userId);
        int value = prefs(context).getInt(userPrefix(userId) + "remaining", MAX_PER_DAY);
        return clamp(value);
    }

    public static void sync(Context context, int userId, int remaining) {
        ensureToday(context, userId);
        prefs(context).edit().putInt(userPrefix(userId) + "remaining", clamp(remaining)).apply();
    }

    /** Обновляет счётчик, если сервер явно вернул остаток. */
    public static boolean syncFromJson(Context context, int userId, JSONObject json) {
        Integer remaining = extractRemaining(json);
        if (remaining == null) return false;
        sync(context, userId, remaining);
        return true;
    }

    /**
     * Безопасное обновление после успешного API-лайка.
     * Если сервер вернул старый остаток, оставляем локальный уменьшенный счётчик.
     */
    public static boolean syncAfterLike(Context context, int userId, JSONObject json) {
        Integer remaining = extractRemaining(json);
        if (remaining == null) return false;
        int current = remaining(context, userId);
        // Taking the minimum keeps a stale server value from undoing the local decrement. With 49
        // remaining locally, a server value of 50 keeps 49, while a server value of 40 sets 40.
        int nextFromServer = Math.min(current, clamp(remaining));
        sync(context, userId, nextFromServer);
        return true;
    }

    public static boolean reserveLike(Context context, int userId) {
        int remaining = remaining(context, userId);
        if (remaining <= 0) return false;
        sync(context, userId, remaining - 1);
        return true;
    }

    public static void restoreOne(Context context, int userId) {
        int remaining = remaining(context, userId);
        // Never raises the count above MAX_PER_DAY.
        if (remaining < MAX_PER_DAY) sync(context, userId, remaining + 1);
    }

    public static void markExhausted(Context context, int userId) {
        sync(context, userId, 0);
    }

    public static boolean isExhausted(Context context, int userId) {
        return remaining(context, userId) <= 0;
    }

    /**
     * Recognizes a limit error first by known error-code fragments, then by message text that must
     * mention both a like word and a limit word. For example, "Daily like limit reached" matches,
     * and so does any like message containing "50".
     */
    public static boolean isLimitError(ApiException e) {
        if (e == null) return false;
        String code = e.code == null ? "" : e.code.toLowerCase(Locale.ROOT);
        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        if (code.contains("like_limit") || code.contains("likes_limit") || code.contains("daily_like")
                || code.contains("too_many_likes") || code.equals("daily_limit") || code.equals("limit_reached")) {
            return true;
        }
        boolean mentionsLike = msg.contains("лайк") || msg.contains("like");
        boolean mentionsLimit = msg.contains("лимит") || msg.contains("limit") || msg.contains("50")
                || msg.contains("сегодня") || msg.contains("сутк") || msg.contains("day");
        return mentionsLike && mentionsLimit;
    }

    /**
     * Looks in order at the top-level keys, then counters, then meta, and returns the first value
     * that parses as an int. Non-integer text is skipped: a double such as 12.0 becomes "12.0",
     * which fails Integer.parseInt.
     */
    private static Integer extractRemaining(JSONObject json) {
        if (json == null) return null;
        String[] top = {"daily_likes_remaining", "likes_remaining", "remaining_likes"};
        for (String key : top) {
            Object val = json.opt(key);
            if (val != null && val != JSONObject.NULL) {
                try { return Integer.parseInt(String.valueOf(val)); } catch (Exception ignored) {}
            }
        }
        JSONObject counters = json.optJSONObject("counters");
        if (counters != null) {
            Object val = counters.opt("daily_likes_remaining");
            if (val != null && val != JSONObject.NULL) {
                try { return Integer.parseInt(String.valueOf(val)); } catch (Exception ignored) {}
            }
        }
        JSONObject meta = json.optJSONObject("meta");
        if (meta != null) {
            Object val = meta.opt("daily_likes_remaining");
            if (val != null && val != JSONObject.NULL) {
                try { return Integer.parseInt(String.valueOf(val)); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(MAX_PER_DAY, v));
    }
}
