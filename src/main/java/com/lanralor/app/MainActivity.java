/*
 * Shows the signed-in screen as a scrolling content column above a bottom tab bar. show records
 * the tab, highlights it and clears content, and then loadPeople, loadChats or loadMe place
 * placeholders and fill them when the ApiClient callbacks arrive. The tab field survives
 * recreation through the saved state, and loadMe's callbacks compare against it to drop answers
 * for a tab no longer shown. Child screens opened for a result trigger a reload of the current
 * tab. The billing connection is owned by the services dialog and is closed when that dialog or
 * the activity goes away.
 */
package com.lanralor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in hub: people (stories and promoted profiles), chats, classifieds, games and the
 * user's own page. Screens that change what is listed answer RESULT_OK and the tab reloads.
 */
public class MainActivity extends Activity {
    /**
     * Request codes for child screens. A RESULT_OK from any of the three just reloads the current
     * tab.
     */
    private static final int REQ_STORY = 701, REQ_CHAT = 702, REQ_PHOTOS = 703;
    /**
     * Parallel to THEME_LABELS: index i names the same theme in both arrays, and chooseTheme
     * indexes both by the same position.
     */
    private static final String[] THEMES = {"light", "dark", "neon", "golden", "coral", "emerald"};
    private static final String[] THEME_LABELS = {"Светлая", "Тёмная", "Неон", "Золотая", "Коралловая", "Изумрудная"};
    private ApiClient api;
    private LinearLayout content;
    /**
     * Each tab view carries its key as a tag, which show compares to pick the highlighted tab.
     */
    private final List<TextView> tabViews = new ArrayList<>();
    /**
     * Also saved in onSaveInstanceState, so after recreation the same tab is shown.
     */
    private String tab = "people";
    /**
     * Non-null only while the services dialog is open.
     */
    private BillingManager billing;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = LoveSpaceApp.get().api();
        Ui.applySystemBars(this);
        LinearLayout root = Ui.column(this, 0); root.setBackgroundColor(Ui.SURFACE);
        // A height of 0 with weight 1 lets the scroll area take all space above the tab bar.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); content = Ui.column(this, 14); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setBackgroundColor(Ui.CARD); bar.setElevation(Ui.dp(this, 6));
        String[][] tabs = {{"people", "Люди"}, {"chats", "Чаты"}, {"ads", "Объявления"}, {"games", "Игры"}, {"me", "Я"}};
        // Each tab gets weight 1, so the five tabs share the bar's width equally.
        for (String[] t : tabs) { TextView tv = Ui.text(this, t[1], 13, Ui.MUTED, true); tv.setTag(t[0]); tv.setGravity(Gravity.CENTER); tv.setSingleLine(true); tv.setPadding(0, Ui.dp(this, 15), 0, Ui.dp(this, 15)); Ui.pressEffect(tv); tv.setOnClickListener(v -> openTab(t[0])); tabViews.add(tv); bar.addView(tv, new LinearLayout.LayoutParams(0, -2, 1)); }
        root.addView(bar, Ui.matchWrap()); setContentView(root);
        // A notification that picks a tab wins. Otherwise the saved tab is restored, or people on
        // a fresh start.
        if (!routeNotification()) show(b == null ? "people" : b.getString("tab", "people"));
    }

    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putString("tab", tab); }

    /**
     * Closes billing if the activity dies while the services dialog is still open.
     */
    @Override protected void onDestroy() { if (billing != null) { billing.close(); billing = null; } super.onDestroy(); }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results, or a cancelled child screen, leave the tab untouched.
        if (resultCode == RESULT_OK && (requestCode == REQ_STORY || requestCode == REQ_CHAT || requestCode == REQ_PHOTOS)) show(tab);
    }

    /**
     * A notification's type picks the tab once; a type naming none opens the notification's
     * http(s) link instead.
     */
    private boolean routeNotification() {
        Intent i = getIntent();
        // Only intents flagged as coming from a notification are routed. The flag is removed so a
        // later read of this intent does not route again.
        if (i == null || !i.getBooleanExtra("open_notification_route", false)) return false;
        i.removeExtra("open_notification_route");
        String type = i.getStringExtra("notification_type");
        switch (type == null ? "" : type) {
            // Message, match and like notifications open the chats tab; a story opens people.
            case "message": case "match": case "like": show("chats"); return true;
            case "story": show("people"); return true;
            // Shows people underneath and opens the classifieds screen on top, so going back lands
            // on a loaded tab.
            case "classified": show("people"); startActivity(new Intent(this, ClassifiedsActivity.class)); return true;
            default: break;
        }
        String link = i.getStringExtra("notification_link");
        // Only http and https links are opened. The method still returns false, so onCreate shows
        // the usual tab behind the browser.
        if (link != null && (link.startsWith("https://") || link.startsWith("http://"))) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); } catch (Exception e) { Ui.toast(this, "Не удалось открыть ссылку из уведомления."); }
        }
        return false;
    }

    private void openTab(String t) {
        // Ads and games open something else and leave tab and the highlight unchanged.
        if ("ads".equals(t)) startActivity(new Intent(this, ClassifiedsActivity.class));
        else if ("games".equals(t)) GamesWebsiteNotice.show(this);
        else show(t);
    }

    private void show(String t) {
        // tab is set before loading starts, so callbacks that check it see the new value.
        tab = t;
        for (TextView v : tabViews) v.setTextColor(t.equals(v.getTag()) ? Ui.PINK : Ui.MUTED);
        content.removeAllViews();
        // Any key other than chats or me, including an unknown saved one, falls back to people.
        if ("chats".equals(t)) loadChats(); else if ("me".equals(t)) loadMe(); else loadPeople();
    }

    private void loadPeople() {
        content.addView(Ui.title(this, "Истории")); content.addView(Ui.gap(this, 10));
        // Stories go into a horizontal row inside the scroll view, with the scroll bar hidden.
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); hs.addView(row); content.addView(hs, Ui.matchWrap());
        row.addView(Ui.muted(this, "Загружаем истории…"));
        content.addView(Ui.gap(this, 18)); content.addView(Ui.sectionTitle(this, "Сейчас наверху")); content.addView(Ui.gap(this, 8));
        // A tap on a promoted profile opens ProfileActivity with that user's id.
        BoostStrip.add(this, api, content, id -> startActivity(new Intent(this, ProfileActivity.class).putExtra("user_id", id)));
        api.get("stories/index.php", true, new ApiClient.Callback() {
            // The success path replaces the placeholder with one cell per item, or with an
            // empty-state line when "items" is missing or empty.
            public void onSuccess(JSONObject j) { row.removeAllViews(); JSONArray a = j.optJSONArray("items"); if (a == null || a.length() == 0) { row.addView(Ui.muted(MainActivity.this, "Историй пока нет.")); return; } for (int i = 0; i < a.length(); i++) addStory(row, a.optJSONObject(i)); }
            public void onError(ApiException e) { row.removeAllViews(); row.addView(Ui.muted(MainActivity.this, "Не удалось загрузить истории: " + e.getMessage())); }
        });
    }

    private void addStory(LinearLayout row, JSONObject s) {
        // Null array entries are skipped.
        if (s == null) return;
        JSONObject owner = s.optJSONObject("owner");
        ImageView av = new ImageView(this); FrameLayout ring = Ui.storyAvatar(this, av, 64); ImageLoader.load(av, owner == null ? "" : owner.optString("avatar_url"), false);
        // Only image stories are preloaded. Video media is left for StoryActivity.
        if (!"video".equals(s.optString("media_type"))) ImageLoader.preload(s.optString("media_url"), true);
        LinearLayout cell = Ui.column(this, 0); cell.setGravity(Gravity.CENTER_HORIZONTAL); cell.addView(ring, new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)));
        TextView name = Ui.text(this, owner == null ? "История" : owner.optString("name", "История"), 12, Ui.TEXT, false); name.setGravity(Gravity.CENTER); name.setSingleLine(true); cell.addView(Ui.gap(this, 5)); cell.addView(name, Ui.matchWrap());
        // The whole story object is handed over as a JSON string, and the result reloads the tab.
        cell.setOnClickListener(v -> startActivityForResult(new Intent(this, StoryActivity.class).putExtra("story_json", s.toString()), REQ_STORY)); Ui.pressEffect(cell);
        // Cells are 76 dp wide with an 8 dp gap on the right.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 76), -2); lp.setMargins(0, 0, Ui.dp(this, 8), 0); row.addView(cell, lp);
    }

    private void loadChats() {
        content.addView(Ui.title(this, "Чаты")); content.addView(Ui.gap(this, 10));
        LinearLayout list = Ui.column(this, 0); content.addView(list, Ui.matchWrap()); list.addView(Ui.muted(this, "Загружаем чаты…"));
        // Fetches at most 100 matches.
        api.get("matches/index.php?limit=100", true, new ApiClient.Callback() {
            public void onSuccess(JSONObject j) { list.removeAllViews(); JSONArray a = j.optJSONArray("items"); if (a == null || a.length() == 0) { list.addView(Ui.muted(MainActivity.this, "Чатов пока нет. Переписка откроется после взаимного лайка.")); return; } for (int i = 0; i < a.length(); i++) addChat(list, a.optJSONObject(i)); }
            public void onError(ApiException e) { showError(list, e); }
        });
    }

    private void addChat(LinearLayout list, JSONObject it) {
        // Entries without a profile object are skipped.
        JSONObject p = it == null ? null : it.optJSONObject("profile"); if (p == null) return;
        LinearLayout card = Ui.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        ImageView av = new ImageView(this); av.setScaleType(ImageView.ScaleType.CENTER_CROP); av.setClipToOutline(true); av.setBackground(Ui.round(Ui.SOFT_PURPLE, 999, 0, 0)); card.addView(av, new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56))); ImageLoader.load(av, p.optString("avatar_url"), false);
        // Age is appended only when positive. For example, name "Anna" with age 25 shows "Anna,
        // 25", and age 0 shows "Anna".
        LinearLayout info = Ui.column(this, 0); info.addView(Ui.text(this, p.optString("name") + (p.optInt("age") > 0 ? ", " + p.optInt("age") : ""), 16, Ui.TEXT, true));
        // Online users show a green online mark, and others show their city.
        TextView sub = Ui.muted(this, p.optBoolean("online") ? "● online" : p.optString("city")); if (p.optBoolean("online")) sub.setTextColor(Ui.GREEN); info.addView(sub);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1); ip.setMargins(Ui.dp(this, 12), 0, 0, 0); card.addView(info, ip);
        // Missing conversation, partner or match ids reach ChatActivity as 0 through optInt.
        card.setOnClickListener(v -> startActivityForResult(new Intent(this, ChatActivity.class).putExtra("conversation_id", it.optInt("conversation_id")).putExtra("partner_id", p.optInt("id")).putExtra("partner_name", p.optString("name")).putExtra("partner_avatar", p.optString("avatar_url")).putExtra("match_id", it.optInt("match_id")), REQ_CHAT)); Ui.pressEffect(card);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2); cp.setMargins(0, 0, 0, Ui.dp(this, 9)); list.addView(card, cp);
    }

    private void loadMe() {
        // A fixed 320 dp loader keeps the layout from collapsing while the profile is loading.
        content.addView(Ui.loading(this, "Загружаем профиль…"), new LinearLayout.LayoutParams(-1, Ui.dp(this, 320)));
        api.get("me/index.php", true, new ApiClient.Callback() {
            public void onSuccess(JSONObject j) {
                // Drops the answer when the user has already switched tabs, so it is not drawn
                // over another tab's content.
                if (!"me".equals(tab)) return;
                // An answer without "user" renders as an empty profile rather than failing.
                JSONObject u = j.optJSONObject("user"); if (u == null) u = new JSONObject();
                // The stored user, VIP flag and like quota are updated before rendering, because
                // renderMe reads the remaining likes through LikeQuota.
                api.tokens().saveUser(u); VipState.set(MainActivity.this, u.optInt("id"), u.optBoolean("is_vip")); LikeQuota.syncFromJson(MainActivity.this, u.optInt("id"), j);
                renderMe(u);
            }
            public void onError(ApiException e) { if (!"me".equals(tab)) return; content.removeAllViews(); showError(content, e); }
        });
    }

    private void renderMe(JSONObject u) {
        content.removeAllViews();
        boolean vip = u.optBoolean("is_vip");
        LinearLayout card = Ui.card(this); card.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView av = new ImageView(this); FrameLayout ring = Ui.storyAvatar(this, av, 88); ImageLoader.load(av, u.optString("avatar_url"), false); card.addView(ring, new LinearLayout.LayoutParams(Ui.dp(this, 88), Ui.dp(this, 88))); card.addView(Ui.gap(this, 10));
        card.addView(Ui.title(this, u.optString("name") + (u.optInt("age") > 0 ? ", " + u.optInt("age") : "")));
        card.addView(Ui.muted(this, "@" + u.optString("username") + (u.optString("city").isEmpty() ? "" : " • " + u.optString("city"))));
        if (vip) { card.addView(Ui.gap(this, 8)); card.addView(Ui.vipBadge(this)); }
        card.addView(Ui.gap(this, 10));
        // VIP users see unlimited likes. Others see the remaining count for today out of
        // LikeQuota.MAX_PER_DAY.
        card.addView(Ui.text(this, vip ? "♥ Лайки без ограничений" : "♥ Лайков на сегодня: " + LikeQuota.remaining(this, u.optInt("id")) + " из " + LikeQuota.MAX_PER_DAY, 14, Ui.DEEP_PURPLE, true));
        content.addView(card, Ui.matchWrap()); content.addView(Ui.gap(this, 14));
        action("🖼 Мои фотографии", () -> startActivityForResult(new Intent(this, PhotosActivity.class), REQ_PHOTOS));
        action("🚫 Заблокированные", () -> startActivity(new Intent(this, BlocksActivity.class)));
        action("🎨 Тема оформления", this::chooseTheme);
        action("👑 VIP и услуги", this::openBilling);
        action("🔔 Уведомления", this::pushStatus);
        Button out = Ui.dangerButton(this, "Выйти"); out.setOnClickListener(v -> logout()); content.addView(out, Ui.matchWrap());
    }

    /**
     * Appends a left-aligned button and an 8 dp gap to content, so the order of calls is the order
     * on screen.
     */
    private void action(String label, Runnable r) { Button b = Ui.button(this, label, false); b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); b.setOnClickListener(v -> r.run()); content.addView(b, Ui.matchWrap()); content.addView(Ui.gap(this, 8)); }

    private void chooseTheme() {
        String[] labels = new String[THEMES.length];
        // The current theme's label gets a check mark.
        for (int i = 0; i < THEMES.length; i++) labels[i] = (THEMES[i].equals(Ui.currentTheme()) ? "✓ " : "") + THEME_LABELS[i];
        // The chosen position indexes THEMES. recreate rebuilds the screen in the new theme, and
        // the saved tab brings the user back to the same tab.
        new AlertDialog.Builder(this).setTitle("Тема оформления").setItems(labels, (d, w) -> { Ui.setTheme(this, THEMES[w]); recreate(); }).show();
    }

    /**
     * The billing connection lives as long as the dialog: made when it opens, closed when it
     * shuts.
     */
    private void openBilling() {
        LinearLayout box = Ui.column(this, 20); box.addView(Ui.title(this, "VIP и услуги")); box.addView(Ui.gap(this, 8));
        TextView message = Ui.muted(this, "Загружаем товары Google Play…"); box.addView(message); LinearLayout items = Ui.column(this, 0); box.addView(items, Ui.matchWrap());
        AlertDialog d = new AlertDialog.Builder(this).setView(box).setNegativeButton("Закрыть", null).create();
        // The listener fills the dialog: onCatalog replaces the message and rebuilds one button
        // per product.
        billing = new BillingManager(this, api, new BillingManager.Listener() {
            public void onCatalog(boolean available, Map<String, BillingManager.ProductView> products, String text) {
                message.setText(text); items.removeAllViews();
                // Buttons are disabled when billing is unavailable. The null check covers a tap
                // arriving after the dialog has closed billing.
                for (BillingManager.ProductView p : products.values()) { Button b = Ui.button(MainActivity.this, p.title + " · " + p.price(), true); b.setEnabled(available); b.setOnClickListener(v -> { if (billing != null) billing.buy(p.id); }); items.addView(Ui.gap(MainActivity.this, 8)); items.addView(b, Ui.matchWrap()); }
            }
            public void onPurchasePending(String productId) { Ui.toast(MainActivity.this, "Покупка ожидает подтверждения в Google Play."); }
            // After a grant the profile is reloaded if it is on screen, so VIP state and quota
            // refresh.
            public void onPurchaseGranted(JSONObject response) { Ui.toast(MainActivity.this, "Покупка подтверждена, услуга начислена."); if ("me".equals(tab)) show("me"); }
            public void onBillingError(String text) { Ui.errorDialog(MainActivity.this, "Оплата", new Exception(text)); }
        });
        // Closing the dialog in any way ends the billing connection and clears the field.
        d.setOnDismissListener(x -> { if (billing != null) { billing.close(); billing = null; } });
        d.show();
    }

    private void pushStatus() {
        // ok is a time in epoch milliseconds, and 0 means registration has not yet succeeded.
        long ok = PushManager.lastOkAt(this); String error = PushManager.lastError(this);
        String text = "Токен: " + (PushManager.hasSavedToken(this) ? PushManager.tokenSuffix(this) : "нет токена") + "\nПоследняя регистрация: " + (ok > 0 ? DateFormat.getDateTimeInstance().format(new Date(ok)) : "ещё не было") + (error.isEmpty() ? "" : "\nОшибка: " + error);
        // The positive button asks PushManager to repair push registration and only reports the
        // request.
        new AlertDialog.Builder(this).setTitle("Уведомления").setMessage(text).setNegativeButton("Закрыть", null).setPositiveButton("Починить уведомления", (d, w) -> { PushManager.forceRepair(this); Ui.toast(this, "Запрошен новый токен уведомлений."); }).show();
    }

    private void logout() {
        // Tokens are cleared only in the callback given to PushManager.unregister, so
        // unregistering runs while the user is still signed in. The activity then finishes so back
        // does not return to the hub.
        Ui.confirmDialog(this, "👋", "Выйти из аккаунта?", "Уведомления на этом устройстве больше не будут приходить.", "Выйти", () -> PushManager.unregister(this, () -> { api.tokens().clear(); startActivity(new Intent(this, AuthActivity.class)); finish(); }));
    }

    private void showError(LinearLayout into, ApiException e) {
        // Replaces everything in the container with the error title and message.
        into.removeAllViews(); into.addView(Ui.title(this, "Не удалось загрузить")); into.addView(Ui.gap(this, 6)); into.addView(Ui.muted(this, e.getMessage()));
        // Retry reloads whichever tab is current through show.
        Button retry = Ui.button(this, "Повторить", true); into.addView(Ui.gap(this, 12)); into.addView(retry); retry.setOnClickListener(v -> show(tab));
    }
}
