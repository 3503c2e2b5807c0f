package com.lanralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends Harness {
    @Test public void splashFromTheManifestOpensLoginAndForwardsNotification() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanralor.app");
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = launch(SplashActivity.class, launcher.putExtra("type", "message").putExtra("notification_id", "7"));
        ImageView logo = (ImageView) views(splash.getWindow().getDecorView()).stream().filter(v -> v instanceof ImageView).findFirst().get();
        assertNotNull(logo.getDrawable());
        assertEquals(R.style.Theme_LanraLor_Starting, (int) shadowOf(splash).callGetThemeResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("open_notification_route", false));
        assertEquals("message", next.getStringExtra("notification_type"));
        AuthActivity auth = launch(AuthActivity.class, next);
        assertTrue(texts(auth), texts(auth).contains("Войти в LanraLor"));
    }
}
