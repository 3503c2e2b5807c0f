// Stand-in for Firebase's FirebaseApp (firebase-common): the served AAR needs Google's servers and Play services,
// which no machine here has. Keeps the apps initialised in this process; nothing leaves the device.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();
    private FirebaseApp() {}

    public static synchronized List<FirebaseApp> getApps(Context context) { return new ArrayList<>(APPS); }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!APPS.isEmpty()) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists!");
        FirebaseApp app = new FirebaseApp();
        APPS.add(app);
        return app;
    }
}
