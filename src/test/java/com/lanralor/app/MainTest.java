/*
 * Drives MainActivity under Robolectric after signing in user 1, and checks where each tap leads:
 * the story row, the boost strip, the chat list, the own-page menus and notification routing. Each
 * test launches the hub through main() and taps visible labels. It then reads the next started
 * Intent, or the latest dialog and toast, from Robolectric's shadows. settle() sits between each
 * action and the assertions on its outcome. The main looper is advanced by hand wherever a delay
 * or an animation frame has to pass.
 */
package com.lanralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/** The signed-in hub and what it opens. */
public class MainTest extends Harness {
    /**
     * Signs in user 1 before the launch, so each test here starts from a signed-in hub.
     */
    private MainActivity main(Intent intent) throws Exception { signInAnna(); return launch(MainActivity.class, intent); }

    @Test public void storiesOpenAndADeletedStoryLeavesTheRowAndTheBoostStripOpensProfiles() throws Exception {
        MainActivity m = main(null);
        click(m, "Анна");
        // Robolectric records started activities instead of running them, so the story screen is
        // launched by hand from a copy of the recorded Intent.
        Intent open = shadowOf(m).getNextStartedActivity();
        StoryActivity story = launch(StoryActivity.class, new Intent(open));
        click(story, "Удалить историю");
        // Accepting the confirmation deletes the story. The deletion only reaches the hub once the
        // story screen reports RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(story).getResultCode());
        // receiveResult passes the hub the same request Intent, so it matches the pending request.
        // The row is then rebuilt without user 1's story, while user 2's story stays.
        shadowOf(m).receiveResult(open, Activity.RESULT_OK, null);
        settle();
        assertTrue(texts(m).contains("Борис"));
        assertFalse(texts(m).contains("Анна"));
        // The 250 ms idle runs delayed main-thread work before the boost strip card is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        settle();
        click(m, "Вера, 28");
        Intent profile = shadowOf(m).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The boost card for user 3 opens ProfileActivity with that id in user_id.
        assertEquals(3, profile.getIntExtra("user_id", 0));
    }

    @Test public void theBoostStripScrollsAgainWhenItIsAttachedAgain() throws Exception {
        // Marking boost-1 as paid lets the verification call below succeed, so user 2 has an
        // active boost and its card appears in the strip.
        backend.paidTokens.add("boost-1");
        signIn("boris@example.com", "boris-password-2");
        call("POST", "play_billing/verify.php", new JSONObject().put("product_id", "boost_day").put("purchase_token", "boost-1").put("order_id", ""));
        MainActivity m = main(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        settle();
        View card = clickable(find(m, "Вера, 28"));
        // The card's grandparent is the box that is detached and reattached below; the box's
        // parent is the list holding it.
        ViewGroup box = (ViewGroup) card.getParent().getParent(), list = (ViewGroup) box.getParent();
        // Frames now follow the clock, so the scroll can be watched step by step.
        ShadowChoreographer.setPaused(true);
        // Removing the box and re-adding it at its old index fires a detach and then an attach.
        // This is the case where the scrolling has to start again.
        int at = list.indexOfChild(box);
        list.removeView(box);
        list.addView(box, at);
        float before = card.getTranslationX();
        // Three 20 ms steps give the paused choreographer three frames. After them, the card's
        // translationX must differ by more than 1 px from its earlier value.
        for (int frame = 0; frame < 3; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertNotEquals(before, card.getTranslationX(), 1f);
    }

    @Test public void chatRowOpensTheChatWithItsFiveExtras() throws Exception {
        MainActivity m = main(null);
        click(m, "Чаты");
        // The chat row for user 2 starts ChatActivity with five extras. The two ids are only
        // checked as positive, since this test does not fix their values.
        click(m, "Борис");
        Intent chat = shadowOf(m).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getIntExtra("conversation_id", 0) > 0);
        assertTrue(chat.getIntExtra("match_id", 0) > 0);
        assertEquals(2, chat.getIntExtra("partner_id", 0));
        assertEquals("Борис", chat.getStringExtra("partner_name"));
        assertTrue(chat.getStringExtra("partner_avatar").startsWith(backend.apiUrl().replace("api/v1/", "media/")));
        click(m, "Объявления");
        assertEquals(ClassifiedsActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        click(m, "Игры");
        // The games entry opens a dialog rather than an activity, so its title is read from
        // dialogRoot().
        assertTrue(texts(dialogRoot()).contains("Игры HeartNest"));
    }

    @Test public void myPageShowsQuotaAndAThemeChoiceIsStoredAndApplied() throws Exception {
        MainActivity m = main(null);
        click(m, "Я");
        assertTrue(texts(m).contains("@anna • Москва"));
        // A fresh session shows the full daily quota of 50 likes.
        assertTrue(texts(m).contains("Лайков на сегодня: 50 из 50"));
        click(m, "Тема оформления");
        // Item 1 of the theme picker is the dark theme. The choice must reach both Ui's current
        // theme and the lsh_ui preferences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("dark", Ui.currentTheme());
        assertEquals("dark", m.getSharedPreferences("lsh_ui", Context.MODE_PRIVATE).getString("theme", ""));
        // initTheme reads the stored choice again, which shows that it holds beyond the in-memory
        // setting.
        Ui.initTheme(m);
        assertTrue(Ui.isDarkTheme());
    }

    @Test public void vipDialogListsTheCatalogAndABuyAnswersUnpaid() throws Exception {
        MainActivity m = main(null);
        click(m, "Я");
        click(m, "VIP и услуги");
        // The VIP button is labelled with a price of 0 ₽ and stays enabled.
        Button vip = (Button) find(dialogRoot(), "VIP на месяц · 0 ₽");
        assertTrue(vip.isEnabled());
        assertTrue(texts(dialogRoot()).contains("Поднятие анкеты на сутки"));
        // The buy goes through the billing client, whose launchBillingFlow answers
        // BILLING_UNAVAILABLE. Its debug message is what the dialog shows.
        vip.performClick();
        settle();
        assertEquals("Оплата через Google Play на этом устройстве недоступна.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test public void logoutUnregistersThePushTokenAndReturnsToLogin() throws Exception {
        MainActivity m = main(null);
        // sync registers a push token for the signed-in user and saves it under fcm_token in
        // lsh_push. The backend must then list user 1 as the token's owner.
        PushManager.sync(m);
        settle();
        String token = m.getSharedPreferences("lsh_push", Context.MODE_PRIVATE).getString("fcm_token", "");
        assertEquals(Integer.valueOf(1), backend.pushTokenOwner(token));
        click(m, "Я");
        click(m, "Уведомления");
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        // The notifications dialog shows the token suffix, followed by the last registration time.
        assertTrue(shadowOf(status).getMessage().toString().startsWith("Токен: " + PushManager.tokenSuffix(m) + "\nПоследняя регистрация: "));
        // The positive button registers again. After the looper and settle() run, a new token has
        // replaced the old one and still belongs to user 1.
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        String repaired = m.getSharedPreferences("lsh_push", Context.MODE_PRIVATE).getString("fcm_token", "");
        assertNotEquals(token, repaired);
        assertEquals(Integer.valueOf(1), backend.pushTokenOwner(repaired));
        token = repaired;
        // Logout must unregister the current token on the server, drop the refresh token, start
        // AuthActivity and finish the hub.
        click(m, "Выйти");
        clickInDialog("Выйти");
        assertNull(backend.pushTokenOwner(token));
        assertFalse(api().tokens().hasRefresh());
        assertEquals(AuthActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test public void notificationRoutePicksItsTabOrOpensItsLink() throws Exception {
        // A like notification opens the chat tab, so the stories header is absent.
        MainActivity chats = main(new Intent().putExtra("open_notification_route", true).putExtra("notification_type", "like"));
        assertTrue(texts(chats).contains("Борис"));
        assertFalse(texts(chats).contains("Истории"));
        // A classified notification goes straight to ClassifiedsActivity.
        MainActivity ads = launch(MainActivity.class, new Intent().putExtra("open_notification_route", true).putExtra("notification_type", "classified"));
        assertEquals(ClassifiedsActivity.class.getName(), shadowOf(ads).getNextStartedActivity().getComponent().getClassName());
        // A link opens as an ACTION_VIEW intent, while the hub stays on its stories tab.
        MainActivity link = launch(MainActivity.class, new Intent().putExtra("open_notification_route", true).putExtra("notification_link", "https://x.example/promo"));
        Intent view = shadowOf(link).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://x.example/promo", view.getDataString());
        assertTrue(texts(link).contains("Истории"));
    }
}
