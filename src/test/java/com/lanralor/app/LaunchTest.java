/*
 * Checks the launch path, where SplashActivity finishes after a short delay and hands over to
 * login, main or the maintenance screen. afterSplash launches the splash, advances the main-looper
 * clock 650 ms and returns the activity it started. Other tests cover theme and bundled resources,
 * MaintenanceGuard sending a later screen, BlocksActivity here, to maintenance until a retry
 * succeeds, and AuthActivity's check of a saved session on start.
 */
package com.lanralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The splash, the maintenance guard and the saved session. */
public class LaunchTest extends Harness {
    private Intent afterSplash(Intent launcher) {
        SplashActivity splash = launch(SplashActivity.class, launcher);
        // 650 ms of looper time covers the splash delay; the splash must be finishing afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test public void splashFromTheManifestOpensLoginAndForwardsNotification() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanralor.app");
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        // Notification extras on the launcher intent must reach AuthActivity with the type renamed
        // to notification_type and the open_notification_route flag set.
        Intent next = afterSplash(launcher.putExtra("type", "message").putExtra("notification_id", "7"));
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("open_notification_route", false));
        assertEquals("message", next.getStringExtra("notification_type"));
        assertEquals("7", next.getStringExtra("notification_id"));
        AuthActivity auth = launch(AuthActivity.class, next);
        assertTrue(texts(auth).contains("Войти в LanraLor"));
        // A plain launch adds no notification route.
        assertFalse(afterSplash(new Intent()).hasExtra("open_notification_route"));
    }

    @Test public void splashThemeLogoAndBundledResourcesResolve() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, null);
        assertEquals(R.style.Theme_LanraLor_Starting, (int) shadowOf(splash).callGetThemeResId());
        assertNotNull(((ImageView) views(splash.getWindow().getDecorView()).stream().filter(v -> v instanceof ImageView).findFirst().get()).getDrawable());
        assertTrue(FirebaseConfig.configured(splash));
        // Reads the whole raw locations file through the \A delimiter and expects a Москва key.
        try (java.util.Scanner s = new java.util.Scanner(splash.getResources().openRawResource(R.raw.locations), "UTF-8")) { assertTrue(new JSONObject(s.useDelimiter("\\A").next()).has("Москва")); }
    }

    @Test public void maintenanceRoutesSplashAndResumedScreensToMaintenanceUntilRetry() throws Exception {
        // Restarts the backend in maintenance mode so the splash's check detects it.
        useBackend(true);
        Intent next = afterSplash(new Intent());
        assertEquals(MaintenanceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MaintenanceGuard.isMaintenanceDetected());
        // Once maintenance is detected, opening another screen finishes it and starts the
        // maintenance screen.
        BlocksActivity blocks = launch(BlocksActivity.class, null);
        assertTrue(blocks.isFinishing());
        assertEquals(MaintenanceActivity.class.getName(), shadowOf(blocks).getNextStartedActivity().getComponent().getClassName());
        MaintenanceActivity screen = launch(MaintenanceActivity.class, null);
        assertTrue(texts(screen).contains("Технические работы"));
        // With normal mode back, the retry button finishes the screen and restarts through the
        // splash, which then clears the maintenance flag and goes to login.
        useBackend(false);
        click(screen, "Проверить снова");
        assertTrue(screen.isFinishing());
        assertEquals(AuthActivity.class.getName(), afterSplash(shadowOf(screen).getNextStartedActivity()).getComponent().getClassName());
        assertFalse(MaintenanceGuard.isMaintenanceDetected());
    }

    @Test public void savedSessionOpensMainWithTheNotificationRoute() throws Exception {
        signInAnna();
        // With a saved session AuthActivity skips the form and forwards the notification type and
        // link to MainActivity.
        AuthActivity auth = launch(AuthActivity.class, new Intent().putExtra("open_notification_route", true).putExtra("notification_type", "match").putExtra("notification_link", "https://x.example/a"));
        Intent main = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("match", main.getStringExtra("notification_type"));
        assertEquals("https://x.example/a", main.getStringExtra("notification_link"));
        assertTrue(auth.isFinishing());
    }

    @Test public void savedSessionRejectedClearsItAndLostConnectionKeepsIt() throws Exception {
        signInAnna();
        // Offline, the saved tokens are kept and a connection warning is shown.
        backend.stop();
        AuthActivity offline = launch(AuthActivity.class, null);
        assertTrue(texts(offline).contains("Не удалось проверить соединение"));
        assertTrue(api().tokens().hasRefresh());
        // Against a restarted backend the saved session is rejected: tokens are cleared and the
        // login form shows without the warning.
        useBackend(false);
        AuthActivity rejected = launch(AuthActivity.class, null);
        assertFalse(api().tokens().hasRefresh());
        assertTrue(texts(rejected).contains("Войти в LanraLor"));
        assertFalse(texts(rejected).contains("Не удалось проверить"));
    }
}
