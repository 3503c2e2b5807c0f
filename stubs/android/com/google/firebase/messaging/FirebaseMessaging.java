// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the served AAR needs Google's servers and Play services.
// The push token is made here (random, kept until deleteToken); tasks complete later on the main thread.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseMessaging() {}

    public static synchronized FirebaseMessaging getInstance() {
        if (FirebaseApp.getApps(null).isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** Nothing starts by itself here: the token is made when it is asked for. */
    public void setAutoInitEnabled(boolean enabled) {}

    public Task<String> getToken() {
        synchronized (this) {
            if (token == null) {
                byte[] bytes = new byte[48];
                random.nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            }
            return Task.completeLater(token, null);
        }
    }

    public Task<Void> deleteToken() {
        synchronized (this) { token = null; }
        return Task.completeLater(null, null);
    }
}
