/*
 * Drives ClassifiedsActivity and cross-checks the server through the Harness call helper. The
 * tests cover the filter dialog and its saved summary, hiding ads whose profile turns out missing,
 * the age and length checks on a new ad, and how report and delete react when the ad was removed
 * on the server meanwhile. adOf searches the first 100 feed items and returns 0 if the user has no
 * ad there.
 */
package com.lanralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The classifieds feed. */
public class ClassifiedsTest extends Harness {
    private static final String BORIS_AD = "Ищу компанию для прогулок", VERA_AD = "Покажу любимые места", GLEB_AD = "Серьёзные отношения";

    private int adOf(int userId) throws Exception {
        JSONArray items = call("GET", "classifieds/index.php?limit=100", null).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getInt("user_id") == userId) return items.getJSONObject(i).getInt("id");
        return 0;
    }

    @Test public void filtersPersistAndFilterAndAdsOfMissingProfilesStayHidden() throws Exception {
        signInAnna();
        ClassifiedsActivity c = launch(ClassifiedsActivity.class, null);
        assertTrue(texts(c).contains(BORIS_AD) && texts(c).contains(VERA_AD));
        assertFalse(texts(c).contains(GLEB_AD));
        click(c, "Настроить");
        Spinner region = (Spinner) views(dialogRoot()).stream().filter(v -> v instanceof Spinner).findFirst().get();
        // Finds the region by its text, so the test does not depend on its position in the list.
        for (int i = 0; i < region.getCount(); i++) if ("Москва".equals(region.getItemAtPosition(i))) region.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        clickInDialog("Показать");
        assertTrue(texts(c).contains(BORIS_AD));
        assertFalse(texts(c).contains(VERA_AD));
        // A fresh screen must restore the saved filter, showing its summary and still hiding the
        // ad from another region.
        ClassifiedsActivity again = launch(ClassifiedsActivity.class, null);
        assertTrue(texts(again).contains("Москва • Любая цель • 18–100 лет"));
        assertFalse(texts(again).contains(VERA_AD));
        click(again, "Настроить");
        clickInDialog("Сбросить");
        click(again, VERA_AD);
        Intent profile = shadowOf(again).getNextStartedActivity();
        assertEquals(3, profile.getIntExtra("user_id", 0));
        // Result code 52 with profile_missing_user_id 3 reports the profile as gone; the ad must
        // vanish now and stay hidden on a later launch.
        shadowOf(again).receiveResult(profile, 52, new Intent().putExtra("profile_missing_user_id", 3));
        settle();
        assertFalse(texts(again).contains(VERA_AD));
        assertFalse(texts(launch(ClassifiedsActivity.class, null)).contains(VERA_AD));
    }

    @Test public void createChecksAgeAndTextThenPublishes() throws Exception {
        signInAnna();
        ClassifiedsActivity c = launch(ClassifiedsActivity.class, null);
        click(c, "＋ Создать");
        clickInDialog("Понимаю, продолжить");
        EditText age = field(dialogRoot(), "Возраст"), body = field(dialogRoot(), "Расскажи, кого хочешь встретить");
        assertEquals("30", age.getText().toString());
        age.setText("17"); body.setText("Ищу собеседника для прогулок по Москве.");
        clickInDialog("Опубликовать");
        // Age 17 is below the 18–100 range, so publishing is refused even with valid text.
        assertEquals("Укажи возраст от 18 до 100.", ShadowToast.getTextOfLatestToast());
        age.setText("30"); body.setText("Коротко.");
        clickInDialog("Опубликовать");
        // The eight characters of this text fall short of the 20-character minimum.
        assertEquals("Добавь немного больше текста — минимум 20 символов.", ShadowToast.getTextOfLatestToast());
        body.setText("Ищу собеседника для прогулок по Москве.");
        clickInDialog("Опубликовать");
        assertEquals("Объявление опубликовано.", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(c).contains("Ищу собеседника для прогулок по Москве."));
        assertTrue(adOf(1) > 0);
    }

    @Test public void reportAndDeleteOfAVanishedAdReloadAndTheBoostStripOpensProfiles() throws Exception {
        signIn("boris@example.com", "boris-password-2");
        int borisAd = adOf(2);
        signInAnna();
        // The user's own ad is created through the API so the screen opens with both this ad and
        // the other user's ad listed.
        call("POST", "classifieds/create.php", new JSONObject().put("region", "Москва").put("city", "Москва").put("age", 30).put("goal", "chat").put("body", "Моё объявление для проверки удаления."));
        ClassifiedsActivity c = launch(ClassifiedsActivity.class, null);
        // The other user deletes his ad after the screen has loaded, so the card shown is now
        // stale.
        signIn("boris@example.com", "boris-password-2");
        call("DELETE", "classifieds/delete.php", new JSONObject().put("id", borisAd));
        signInAnna();
        // The report button is looked up inside the card that holds this ad, so the right ad is
        // reported.
        find(clickable(find(c, BORIS_AD)), "⚑ Жалоба").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals("Объявление уже удалено. Обновляю список…", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(c).contains(BORIS_AD));
        // The user's own ad is also deleted behind the screen's back; deleting it from the card
        // then reports it as already gone.
        call("DELETE", "classifieds/delete.php", new JSONObject().put("id", adOf(1)));
        click(c, "Удалить");
        clickInDialog("Удалить");
        assertEquals("Объявление уже удалено", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(c).contains("Моё объявление"));
        // Advances 250 ms of looper time for delayed work, after which the boost strip shows one
        // raised profile whose tile opens user id 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        settle();
        assertTrue(texts(c).contains("↑ Сейчас наверху  •  1"));
        click(c, "Вера, 28");
        assertEquals(3, shadowOf(c).getNextStartedActivity().getIntExtra("user_id", 0));
    }
}
