package com.lanralor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Asks the server whether it is in maintenance whenever a screen resumes. The splash and the
 * maintenance screen are left out: the splash routes by itself and the other is the destination.
 */
public final class MaintenanceGuard {
    private static volatile boolean maintenanceDetected;

    private MaintenanceGuard() {}

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity a) { if (!(a instanceof SplashActivity) && !(a instanceof MaintenanceActivity)) checkNow(a, false); }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    public static boolean isMaintenanceDetected() { return maintenanceDetected; }

    /**
     * A 503 answer sets the flag and any other answer clears it. With recordOnly false a detected
     * maintenance also replaces the activity with MaintenanceActivity.
     */
    public static void checkNow(Activity activity, boolean recordOnly) {
        LoveSpaceApp.get().api().get("system/config.php", false, new ApiClient.Callback() {
            public void onSuccess(JSONObject json) { maintenanceDetected = false; }
            public void onError(ApiException e) {
                maintenanceDetected = e.status == 503;
                if (maintenanceDetected && !recordOnly && !activity.isFinishing()) { activity.startActivity(new Intent(activity, MaintenanceActivity.class)); activity.finish(); }
            }
        });
    }
}
