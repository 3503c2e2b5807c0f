/*
 * Decides whether push-messaging credentials in string resources are filled in and, if they are,
 * starts Firebase from them in code. init checks configured first, reuses any app that already
 * exists, and reports every outcome as a boolean rather than throwing.
 */
package com.lanralor.app;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public final class FirebaseConfig {
    private FirebaseConfig() {}

    public static boolean configured(Context context) {
        String project = context.getString(R.string.fcm_project_id);
        String appId = context.getString(R.string.fcm_application_id);
        String apiKey = context.getString(R.string.fcm_api_key);
        String sender = context.getString(R.string.fcm_sender_id);
        // All four values must pass. Any single blank or placeholder value makes the whole
        // configuration count as absent.
        return valid(project) && valid(appId) && valid(apiKey) && valid(sender);
    }

    public static boolean init(Context context) {
        if (!configured(context)) return false;
        // If any Firebase app already exists, it is accepted as is and is not compared against
        // these resources.
        if (!FirebaseApp.getApps(context).isEmpty()) return true;
        try {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setProjectId(context.getString(R.string.fcm_project_id))
                    .setApplicationId(context.getString(R.string.fcm_application_id))
                    .setApiKey(context.getString(R.string.fcm_api_key))
                    .setGcmSenderId(context.getString(R.string.fcm_sender_id))
                    .build();
            FirebaseApp.initializeApp(context, options);
            return true;
        } catch (Exception ignored) {
            // Any initialization exception is swallowed, so callers only learn that Firebase is
            // unavailable.
            return false;
        }
    }

    // Placeholder resource values start with "UNCONFIGURED"
    private static boolean valid(String value) {
        return value != null && !value.trim().isEmpty() && !value.startsWith("UNCONFIGURED");
    }
}
