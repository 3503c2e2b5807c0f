/*
 * Exercises AuthActivity's login and registration forms by typing into fields found by hint and
 * clicking labelled buttons, reading the captcha's expected code from CaptchaView's private fields
 * by reflection. The login test steps through each refusal in turn, from empty fields to a wrong
 * password, before a successful login. The registration test keeps the API pool busy so region and
 * city are chosen before the server's location list arrives.
 */
package com.lanralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login and registration, each behind the captcha. */
public class AuthTest extends Harness {
    /**
     * Reflection is needed because CaptchaView keeps its expected code and creation time private;
     * setAccessible lets the tests read and rewrite them.
     */
    private static Field field(String name) throws Exception { Field f = CaptchaView.class.getDeclaredField(name); f.setAccessible(true); return f; }
    private static String code(CaptchaView v) throws Exception { return (String) field("code").get(v); }
    private static CaptchaView captcha(AuthActivity a) { return (CaptchaView) views(a.getWindow().getDecorView()).stream().filter(v -> v instanceof CaptchaView).findFirst().get(); }
    private static void type(AuthActivity a, String hint, String text) { ((EditText) find(a, hint)).setText(text); }

    private void login(AuthActivity a, String email, String password, String captchaCode) {
        type(a, "Email", email); type(a, "Пароль", password); type(a, "Введите 5 цифр", captchaCode);
        click(a, "Войти в LanraLor");
    }

    @Test public void loginChecksFieldsCaptchaAndPassword() throws Exception {
        AuthActivity a = launch(AuthActivity.class, null);
        login(a, "", "", "");
        assertEquals("Укажи email и пароль.", ShadowToast.getTextOfLatestToast());
        String first = code(captcha(a));
        // Picks a code sure to differ from the real one: if the captcha is 00000, 11111 is sent,
        // otherwise 00000.
        login(a, "anna@example.com", "anna-password-1", first.equals("00000") ? "11111" : "00000");
        assertEquals("Неверный код капчи. Попробуй ещё раз.", ShadowToast.getTextOfLatestToast());
        // The code is read again because the captcha may have been renewed after the failed
        // attempt.
        String fresh = code(captcha(a));
        // Backdates creation by 600001 ms, just over ten minutes, so a correct code is rejected as
        // stale.
        field("createdAt").setLong(captcha(a), System.currentTimeMillis() - 600_001L);
        login(a, "anna@example.com", "anna-password-1", fresh);
        assertEquals("Капча устарела. Введи новый код с картинки.", ShadowToast.getTextOfLatestToast());
        login(a, "anna@example.com", "wrong-password-0", code(captcha(a)));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Неверный email или пароль.", shadowOf(error).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        error.dismiss();
        login(a, "anna@example.com", "anna-password-1", code(captcha(a)));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, api().tokens().userId());
        assertTrue(api().tokens().hasRefresh());
    }

    @Test public void registrationKeepsTheCityPickedBeforeTheServerListAndNeedsTheTerms() throws Exception {
        // With the backend down, the registration form must still offer a built-in list of five
        // regions and show no error toast.
        backend.stop();
        AuthActivity offline = launch(AuthActivity.class, null);
        click(offline, "Создать аккаунт");
        assertEquals(5, spinner(offline, "Москва").getCount());
        assertNull(ShadowToast.getTextOfLatestToast());
        useBackend(false);
        AuthActivity a = launch(AuthActivity.class, null);
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // Four tasks blocking on the latch for up to ten seconds keep ApiClient.POOL busy, so
        // requests the form makes stay unanswered while the region and city are picked; the test
        // relies on this to hold the location request back.
        for (int i = 0; i < 4; i++) ApiClient.POOL.execute(() -> { try { slowNetwork.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } });
        tap(find(a, "Создать аккаунт"));
        Spinner region = spinner(a, "Москва");
        // Chooses the last region in the built-in list; its city spinner then starts with the city
        // looked up just below.
        region.setSelection(region.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner city = spinner(a, "Казань");
        city.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the pool so the server's list arrives after the selection; the picked city must
        // survive that reload.
        slowNetwork.countDown();
        settle();
        assertEquals("Набережные Челны", city.getSelectedItem());
        type(a, "Имя", "Дина"); type(a, "Логин", "dina_k"); type(a, "Email", "dina@example.com"); type(a, "Пароль", "dina-password-5");
        find(a, "Дата рождения").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 means May; the field then shows 17.05.1999 and
        // keeps 1999-05-17 as its tag.
        date.updateDate(1999, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1999-05-17", find(a, "17.05.1999").getTag());
        type(a, "Введите 5 цифр", code(captcha(a)));
        click(a, "Зарегистрироваться");
        assertEquals("Подтверди 18+ и прими Правила использования и Политику конфиденциальности.", ShadowToast.getTextOfLatestToast());
        ((CheckBox) find(a, "Мне исполнилось 18 лет")).setChecked(true);
        type(a, "Введите 5 цифр", code(captcha(a)));
        click(a, "Зарегистрироваться");
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Набережные Челны", call("GET", "me/index.php", null).getJSONObject("user").getString("city"));
    }

    /** The spinner whose list starts with the item: "Москва" for the regions, a region's first city for its cities. */
    private static Spinner spinner(AuthActivity a, String first) {
        // Item 0 of each adapter is compared as a string; no match fails the test with an
        // AssertionError.
        List<Spinner> s = views(a.getWindow().getDecorView()).stream().filter(v -> v instanceof Spinner).map(v -> (Spinner) v).collect(Collectors.toList());
        return s.stream().filter(x -> first.equals(String.valueOf(x.getAdapter().getItem(0)))).findFirst().orElseThrow(() -> new AssertionError("no spinner starting with " + first));
    }
}
