/*
 * Shows a static maintenance notice with a single button that sends the user back through
 * SplashActivity.
 */
package com.lanralor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown while the server is in maintenance. Retry goes back through the splash, whose check
 * decides anew.
 */
public class MaintenanceActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.applySystemBars(this);
        // The centred column fills the window on the surface colour.
        LinearLayout box = Ui.column(this, 28); box.setGravity(Gravity.CENTER); box.setBackgroundColor(Ui.SURFACE);
        TextView icon = Ui.text(this, "🛠", 44, Ui.PURPLE, true); icon.setGravity(Gravity.CENTER); box.addView(icon, Ui.matchWrap()); box.addView(Ui.gap(this, 14));
        TextView title = Ui.title(this, "Технические работы"); title.setGravity(Gravity.CENTER); box.addView(title, Ui.matchWrap()); box.addView(Ui.gap(this, 8));
        TextView text = Ui.muted(this, "Мы обновляем LanraLor. Скоро всё снова заработает — попробуй зайти чуть позже."); text.setGravity(Gravity.CENTER); box.addView(text, Ui.matchWrap()); box.addView(Ui.gap(this, 22));
        Button retry = Ui.button(this, "Проверить снова", true); box.addView(retry, Ui.matchWrap());
        // Starts the splash again and finishes this screen, so back does not return to the notice
        // and the splash decides where to go next.
        retry.setOnClickListener(v -> { startActivity(new Intent(this, SplashActivity.class)); finish(); });
        setContentView(box);
    }
}
