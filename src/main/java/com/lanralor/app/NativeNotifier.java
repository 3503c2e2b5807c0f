/*
 * Registers the app's three notification channels with the system notification manager.
 */
package com.lanralor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Notification channels of the app: messages, matches and likes, calls. */
public final class NativeNotifier {
    private NativeNotifier() {}

    /**
     * Creates the messages, matches and calls channels. Calling it again with the same ids does
     * not add duplicate channels.
     */
    public static void ensureChannels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Without a notification manager, nothing is created.
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel("messages", "Сообщения", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("matches", "Симпатии и матчи", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel("calls", "Звонки", NotificationManager.IMPORTANCE_HIGH));
    }
}
