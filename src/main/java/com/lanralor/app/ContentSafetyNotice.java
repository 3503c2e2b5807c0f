/*
 * Shows a modal warning before a media upload or a classified post, listing banned content and
 * what happens to violators. Both public entry points pass fixed Russian text to one private
 * builder. The builder assembles a card top to bottom (title, gradient hero block, rules, footer,
 * button row), sizes the window and shows it. The callback runs only when the user presses the
 * proceed button. Each call builds a new dialog and shares no state with earlier calls.
 */
package com.lanralor.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ContentSafetyNotice {
    private static final int DIALOG_TEXT = Color.rgb(31, 27, 36);
    private static final int DIALOG_MUTED = Color.rgb(105, 96, 113);
    private static final int DIALOG_BORDER = Color.rgb(235, 228, 242);
    private static final int HERO_START = Color.rgb(117, 45, 154);
    private static final int HERO_END = Color.rgb(78, 31, 105);

    private ContentSafetyNotice() {}

    /**
     * Use before opening a file picker. The picker-opening code goes in onContinue, so cancelling
     * or tapping outside never reaches it.
     */
    public static void showMedia(Activity activity, Runnable onContinue) {
        showNotice(activity,
                "Перед загрузкой",
                "🛡 Проверьте, что материал безопасен",
                "Загружайте только материалы, которые можно публиковать в HeartNest.",
                "Запрещены:\n"
                        + "• откровенный сексуальный контент и изображения половых органов;\n"
                        + "• чужие или украденные фото и видео;\n"
                        + "• выдача себя за другого человека;\n"
                        + "• незаконный, опасный контент и материалы, нарушающие правила сервиса.",
                "Нарушающий правила материал может быть удалён. Функции аккаунта могут быть ограничены, а при серьёзных или повторных нарушениях аккаунт может быть заблокирован.",
                "Понимаю, выбрать файл",
                onContinue);
    }

    /**
     * Same flow as showMedia, but with the rules for classified text and a plain continue label.
     */
    public static void showClassified(Activity activity, Runnable onContinue) {
        showNotice(activity,
                "Перед публикацией",
                "⚠ Проверьте текст объявления",
                "Пишите уважительно — объявление видят другие пользователи HeartNest.",
                "Запрещены:\n"
                        + "• мат, оскорбления и унижения;\n"
                        + "• порнографические и откровенно сексуальные предложения;\n"
                        + "• грубые сексуальные слова и фразы;\n"
                        + "• предложения сексуальных услуг, принуждение и незаконный контент.",
                "Нарушающее правила объявление может быть удалено модерацией, а функции аккаунта — ограничены.",
                "Понимаю, продолжить",
                onContinue);
    }

    private static void showNotice(Activity activity, String dialogTitle, String heroTitle, String heroText,
                                   String rules, String footer, String positiveLabel, Runnable onContinue) {
        // With no activity, or one that is finishing, nothing is shown and onContinue is never
        // called, so callers get no signal either way.
        if (activity == null || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView, because Android rejects feature requests once content
        // has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout card = Ui.column(activity, 18);
        card.setBackground(Ui.round(Color.WHITE, 24, DIALOG_BORDER, 1));
        card.setElevation(Ui.dp(activity, 12));

        TextView title = Ui.text(activity, dialogTitle, 23, DIALOG_TEXT, false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each block fills the card width and
        // takes only the height it needs.
        card.addView(title, new LinearLayout.LayoutParams(-1, -2));
        card.addView(Ui.gap(activity, 14));

        LinearLayout hero = Ui.column(activity, 14);
        hero.setBackground(Ui.gradient(HERO_START, HERO_END, 19));
        TextView heroHeading = Ui.text(activity, heroTitle, 17, Color.WHITE, true);
        hero.addView(heroHeading);
        hero.addView(Ui.gap(activity, 5));
        TextView heroBody = Ui.text(activity, heroText, 14, Color.rgb(242, 230, 249), false);
        hero.addView(heroBody);
        card.addView(hero, new LinearLayout.LayoutParams(-1, -2));
        card.addView(Ui.gap(activity, 15));

        TextView rulesView = Ui.text(activity, rules, 14, DIALOG_TEXT, false);
        // Adds a fixed extra of 2 on top of a 1.08 multiplier for the multi-line bullet list.
        rulesView.setLineSpacing(Ui.dp(activity, 2), 1.08f);
        card.addView(rulesView, new LinearLayout.LayoutParams(-1, -2));
        card.addView(Ui.gap(activity, 13));

        TextView footerView = Ui.text(activity, footer, 13, DIALOG_MUTED, false);
        card.addView(footerView, new LinearLayout.LayoutParams(-1, -2));
        card.addView(Ui.gap(activity, 18));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = Ui.button(activity, "Отмена", false);
        cancel.setTextColor(Color.rgb(116, 73, 135));
        cancel.setBackground(Ui.round(Color.rgb(249, 246, 251), 16, DIALOG_BORDER, 1));
        Button proceed = Ui.button(activity, positiveLabel, true);
        proceed.setBackground(Ui.gradient(Color.rgb(245, 55, 112), Color.rgb(139, 76, 246), 16));
        // Zero width plus weights splits the row's free width 42:58. For example, 400 px left
        // after the margin gives cancel 168 px and proceed 232 px.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, Ui.dp(activity, 50), 0.42f));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, Ui.dp(activity, 50), 0.58f);
        pp.setMargins(Ui.dp(activity, 8), 0, 0, 0);
        buttons.addView(proceed, pp);
        card.addView(buttons, new LinearLayout.LayoutParams(-1, -2));

        cancel.setOnClickListener(v -> dialog.dismiss());
        proceed.setOnClickListener(v -> {
            // The dialog closes before the callback runs, so it is already gone if the callback
            // opens another screen or throws. A null callback simply closes the dialog.
            dialog.dismiss();
            if (onContinue != null) onContinue.run();
        });

        dialog.setContentView(card);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background hides the default dialog frame, leaving only the
            // card's own background visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Width is 93% of the display width or the 520 cap, whichever is smaller. A 1080 px
            // wide screen gives 1004 px unless the cap converts to fewer pixels.
            lp.width = (int) Math.min(activity.getResources().getDisplayMetrics().widthPixels * 0.93f, Ui.dp(activity, 520));
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.62f;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }
        // An outside tap closes the dialog the same way Cancel does, without running onContinue.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Re-apply the size after show(), which may reset the window layout
        if (window != null) {
            window.setLayout((int) Math.min(activity.getResources().getDisplayMetrics().widthPixels * 0.93f, Ui.dp(activity, 520)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
