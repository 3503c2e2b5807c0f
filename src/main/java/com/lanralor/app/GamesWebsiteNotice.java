/*
 * Shows a centered dialog telling the user that games are played on the website. One button opens
 * the games page through an ACTION_VIEW intent and the other closes the dialog. The view tree is
 * built and both buttons are wired before the window is sized to 90% width and shown. Each call
 * creates a fresh dialog and keeps no state.
 */
package com.lanralor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class GamesWebsiteNotice {
    private static final String GAMES_URL = "https://heartnest.example/games";
    private GamesWebsiteNotice(){}

    public static void show(Activity activity) {
        // Nothing is shown for a missing or finishing activity, since a dialog cannot be attached
        // to it.
        if (activity == null || activity.isFinishing()) return;
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout box = Ui.column(activity, 20);
        box.setBackground(Ui.round(Ui.CARD, 26, 0, 0));

        TextView icon = Ui.text(activity, "🎮", 34, Ui.TEXT, true);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.gradient(Ui.SOFT_PINK, Ui.SOFT_PURPLE, 999));
        // A fixed square of 68 for the icon badge, centered horizontally inside the full-width
        // column.
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(Ui.dp(activity, 68), Ui.dp(activity, 68));
        iconLp.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(icon, iconLp);
        box.addView(Ui.gap(activity, 14));

        TextView title = Ui.text(activity, "Игры HeartNest", 21, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        box.addView(title, new LinearLayout.LayoutParams(-1, -2));
        box.addView(Ui.gap(activity, 8));

        TextView message = Ui.text(activity, "В игры можно играть на нашем сайте.", 14, Ui.MUTED, false);
        message.setGravity(Gravity.CENTER);
        box.addView(message, new LinearLayout.LayoutParams(-1, -2));
        box.addView(Ui.gap(activity, 18));

        Button open = Ui.button(activity, "Перейти на сайт", true);
        box.addView(open, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 52)));
        box.addView(Ui.gap(activity, 8));

        Button close = Ui.button(activity, "Не сейчас", false);
        box.addView(close, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 50)));

        close.setOnClickListener(v -> d.dismiss());
        open.setOnClickListener(v -> {
            try {
                // The dialog is dismissed only after startActivity returns. If no app can handle
                // the link, the exception skips the dismiss, so the dialog stays open with a toast
                // and the user can retry or close.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GAMES_URL)));
                d.dismiss();
            } catch (Exception e) {
                Ui.toast(activity, "Не удалось открыть сайт.");
            }
        });

        d.setContentView(box);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            // Copying the current attributes first means only width and height change and the
            // other window settings are kept.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(w.getAttributes());
            // There is no upper cap here, so a 1080 px wide screen gives 972 px and wider screens
            // scale linearly.
            lp.width = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.90f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            w.setAttributes(lp);
            // The dim amount only takes effect together with FLAG_DIM_BEHIND, which is added on
            // the next line.
            w.setDimAmount(0.48f);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        d.show();
    }
}
