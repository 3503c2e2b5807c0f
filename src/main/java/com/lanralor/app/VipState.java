/*
 * Keeps a per-user active flag in app-private SharedPreferences, with the time of each write; ids
 * of zero or below are ignored.
 */
package com.lanralor.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class VipState {
    private static final String PREFS = "lsh_vip_state";

    private VipState() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(int userId) {
        // Both callers pass only positive ids, so id 7 gives "u7_active".
        return "u" + Math.max(0, userId) + "_active";
    }

    public static boolean isActive(Context c, int userId) {
        // Non-positive ids return false without reading preferences.
        return userId > 0 && prefs(c).getBoolean(key(userId), false);
    }

    public static void set(Context c, int userId, boolean active) {
        if (userId <= 0) return;
        // The flag and its "_updated" time go into one edit, and apply saves them asynchronously.
        prefs(c).edit()
                .putBoolean(key(userId), active)
                .putLong("u" + userId + "_updated", System.currentTimeMillis())
                .apply();
    }
}
