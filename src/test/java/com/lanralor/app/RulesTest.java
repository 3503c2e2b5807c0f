/*
 * Checks app rules that need no screen. These are ImageLoader's memory and disk caching per user,
 * CaptchaView's five-digit code and its expiry, LikeQuota's local count, VipState per user id and
 * the Ui theme fallback. Private fields are reached by reflection to clear the image cache and to
 * age the captcha.
 */
package com.lanralor.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Image loading, captcha, like quota, VIP state and theme rules. */
public class RulesTest extends Harness {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void imagesComeFromDiskWhenOfflineButPrivateOnesOnlyForTheirUser() throws Exception {
        signInAnna();
        String url = call("GET", "me/index.php", null).getJSONObject("user").getString("avatar_url");
        ImageView first = new ImageView(app);
        ImageLoader.load(first, url, true);
        // The switch to CENTER_CROP marks the first load as finished.
        await(() -> first.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        Field cache = ImageLoader.class.getDeclaredField("CACHE"); cache.setAccessible(true);
        ((LruCache<?, ?>) cache.get(null)).evictAll();
        // With the memory cache cleared and the backend stopped, the disk copy is the only source
        // left.
        backend.stop();
        ImageView fromDisk = new ImageView(app);
        ImageLoader.loadOrHide(fromDisk, url, true);
        await(() -> fromDisk.getDrawable() instanceof BitmapDrawable);
        // Switching the saved user to id 2 makes the private image unavailable, so loadOrHide
        // hides the view.
        api().tokens().saveUser(new JSONObject().put("id", 2));
        ImageView otherUser = new ImageView(app);
        ImageLoader.loadOrHide(otherUser, url, true);
        await(() -> otherUser.getVisibility() == View.GONE);
        ImageView bad = new ImageView(app);
        // An ftp URL gets the placeholder drawable at once. A space-padded "undefined" is not
        // loadable either.
        ImageLoader.load(bad, "ftp://127.0.0.1/x.png", false);
        assertEquals(R.drawable.ic_profile_placeholder, shadowOf(bad.getDrawable()).getCreatedFromResId());
        assertFalse(ImageLoader.canLoad(" undefined "));
    }

    @Test public void captchaMatchesOnlyItsFreshFiveDigits() throws Exception {
        CaptchaView v = new CaptchaView(app);
        Field code = CaptchaView.class.getDeclaredField("code"), created = CaptchaView.class.getDeclaredField("createdAt");
        code.setAccessible(true); created.setAccessible(true);
        String c = (String) code.get(v);
        assertTrue(c.matches("\\d{5}"));
        // Surrounding spaces are ignored, but null and a code missing its first digit fail.
        assertTrue(v.matches(" " + c + " "));
        assertFalse(v.matches(null));
        assertFalse(v.matches(c.substring(1)));
        // Moves the creation time 600 001 ms back, one millisecond past ten minutes. The code then
        // counts as expired and no longer matches, until refresh() restarts it.
        created.setLong(v, System.currentTimeMillis() - 600_001L);
        assertTrue(v.isExpired());
        assertFalse(v.matches(c));
        v.refresh();
        assertFalse(v.isExpired());
    }

    @Test public void likeQuotaReservesRestoresAndOnlyLowersFromTheServer() throws Exception {
        // Quotas are kept per user id: one reserve for user 7 leaves 49 for it and 50 for user 8.
        assertTrue(LikeQuota.reserveLike(app, 7));
        assertEquals(49, LikeQuota.remaining(app, 7));
        assertEquals(50, LikeQuota.remaining(app, 8));
        // Two restores after one reserve stop at the ceiling of 50.
        LikeQuota.restoreOne(app, 7); LikeQuota.restoreOne(app, 7);
        assertEquals(50, LikeQuota.remaining(app, 7));
        // Server values only lower the local count: 48 is taken, and the later 50 is ignored.
        LikeQuota.syncAfterLike(app, 7, new JSONObject().put("daily_likes_remaining", 48));
        LikeQuota.syncAfterLike(app, 7, new JSONObject().put("likes_remaining", "50"));
        assertEquals(48, LikeQuota.remaining(app, 7));
        // A nested 60 is capped at 50 and reported as synced. JSON without a counter returns
        // false.
        assertTrue(LikeQuota.syncFromJson(app, 7, new JSONObject().put("counters", new JSONObject().put("daily_likes_remaining", 60))));
        assertEquals(50, LikeQuota.remaining(app, 7));
        assertFalse(LikeQuota.syncFromJson(app, 7, new JSONObject()));
        LikeQuota.markExhausted(app, 7);
        assertFalse(LikeQuota.reserveLike(app, 7));
        // A limit error is recognised either by the daily_like_limit code or by a message about
        // the like limit. A photo limit does not count.
        assertTrue(LikeQuota.isLimitError(new ApiException(429, "daily_like_limit", "")));
        assertTrue(LikeQuota.isLimitError(new ApiException(400, null, "Лимит лайков на сегодня")));
        assertFalse(LikeQuota.isLimitError(new ApiException(422, "photo_limit", "Можно загрузить не больше 5 фото.")));
    }

    @Test public void vipStateIgnoresUnknownUsersAndUnknownThemesFallBackToLight() {
        // User id 0 is ignored, and VIP state set for user 5 does not carry over to user 6.
        VipState.set(app, 0, true);
        assertFalse(VipState.isActive(app, 0));
        VipState.set(app, 5, true);
        assertTrue(VipState.isActive(app, 5));
        assertFalse(VipState.isActive(app, 6));
        // neon counts as a dark theme. The unknown sepia falls back to light, and light is what
        // gets stored.
        Ui.setTheme(app, "neon");
        assertTrue(Ui.isDarkTheme());
        Ui.setTheme(app, "sepia");
        assertEquals("light", Ui.currentTheme());
        assertEquals("light", app.getSharedPreferences("lsh_ui", 0).getString("theme", ""));
    }
}
