package com.lanralor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanralor.stubs.Backend;
import com.lanralor.stubs.KeystoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the app's host here (README: "Run the app"). It starts the backend stand-in unless
 * lanralor.api names one, registers the keystore stand-in, launches the launcher activity of the application that
 * Robolectric made from the manifest, follows the screens it opens, then prints the last one's texts and writes its
 * picture to target/start-screen.png. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
public class AppStart {
    @Test public void run() throws Exception {
        Backend backend = null;
        if (System.getProperty("lanralor.api") == null) {
            backend = Backend.start(0, Boolean.getBoolean("lanralor.maintenance"));
            System.setProperty("lanralor.api", backend.apiUrl());
        }
        KeystoreStandIn.register();
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        for (int hop = 0; next != null && hop < 5; hop++) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            answered();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            answered();
            next = shadowOf(screen).getNextStartedActivity();
        }
        StringBuilder out = new StringBuilder("Showing " + screen.getClass().getSimpleName() + ":\n");
        texts(screen.getWindow().getDecorView(), out);
        System.out.println(out);
        View decor = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File png = new File("target/start-screen.png");
        try (FileOutputStream f = new FileOutputStream(png)) { picture.compress(Bitmap.CompressFormat.PNG, 100, f); }
        System.out.println("Screen written to " + png.getAbsolutePath() + (backend == null ? "" : "\nBackend stand-in: " + backend.apiUrl()));
        if (backend != null) backend.stop();
    }

    /** Runs the main looper until the app's API calls have answered. */
    private static void answered() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ApiClient.POOL;
        for (int quiet = 0, i = 0; quiet < 3 && i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(5);
        }
    }

    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) out.append("  [").append(((EditText) v).getHint()).append("]\n");
            else if (t.length() > 0) out.append("  ").append(t).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
