package com.lanralor.app;

import android.app.Application;

/**
 * Application subclass that exposes itself as a static singleton and builds the shared ApiClient
 * in onCreate; both stay null until onCreate runs.
 */
public class LoveSpaceApp extends Application {
    private static LoveSpaceApp instance;
    private ApiClient api;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Ui.initTheme(this);
        MaintenanceGuard.install(this);
        api = new ApiClient(this);
        NativeNotifier.ensureChannels(this);
        if (FirebaseConfig.init(this) && api.tokens().hasRefresh()) PushManager.sync(this);
    }

    public static LoveSpaceApp get() { return instance; }
    public ApiClient api() { return api; }
}
