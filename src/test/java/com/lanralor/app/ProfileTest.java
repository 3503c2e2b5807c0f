/*
 * Opens ProfileActivity for given user ids under different signed-in users. It checks likes
 * against the daily quota, the match overlay, the missing-profile result, the write rule, gifts,
 * reports and blocks. Overlays are found by tag among the children of the content root.
 * Confirmations are accepted through their positive button, followed by settle().
 */
package com.lanralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A profile, its like rules and its actions. */
public class ProfileTest extends Harness {
    private ProfileActivity open(int userId) { return launch(ProfileActivity.class, new Intent().putExtra("user_id", userId)); }

    /**
     * Looks only at direct children of android.R.id.content, so an overlay nested deeper is not
     * found. Returns false when no child carries the tag.
     */
    private static boolean overlay(ProfileActivity p, String tag) {
        ViewGroup content = p.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) if (tag.equals(content.getChildAt(i).getTag())) return true;
        return false;
    }

    /**
     * Accepts the latest dialog, then settles before the caller asserts on the outcome.
     */
    private void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(); }

    @Test public void likeSpendsTheQuotaAndAMutualLikeCelebratesTheMatch() throws Exception {
        int boris = signIn("boris@example.com", "boris-password-2");
        ProfileActivity vera = open(3);
        assertTrue(texts(vera).contains("VIP PROFILE"));
        // A like from user 2 spends one of 50 daily likes, leaving 49.
        click(vera, "♥ Нравится");
        assertEquals("Лайк отправлен", ShadowToast.getTextOfLatestToast());
        assertEquals(49, LikeQuota.remaining(vera, boris));
        assertTrue(texts(vera).contains("♥ Уже нравится"));
        // Tapping the already-liked button again leaves the count at 49, so a repeated like costs
        // nothing.
        click(vera, "♥ Уже нравится");
        assertEquals(49, LikeQuota.remaining(vera, boris));
        // User 1's like of user 3 is expected to be mutual, which adds the match celebration
        // overlay.
        signInAnna();
        ProfileActivity forAnna = open(3);
        click(forAnna, "♥ Нравится");
        assertTrue(overlay(forAnna, "lsh_match_celebration"));
    }

    @Test public void serverLimitMarksTheQuotaExhaustedAndVipLikesSpendNone() throws Exception {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        // Registers 50 accounts. Their ids are collected in the success callback, and any error
        // fails the test at once.
        for (int i = 0; i < 50; i++) {
            JSONObject r = new JSONObject().put("name", "U" + i).put("username", "user_" + i).put("email", "u" + i + "@example.com").put("password", "password-" + i + "-long").put("birth_date", "1990-01-01")
                    .put("gender", "other").put("region", "Москва").put("city", "Москва").put("terms_accepted", true);
            api().post("auth/register.php", r, false, new ApiClient.Callback() { public void onSuccess(JSONObject j) { ids.add(j.optJSONObject("user").optInt("id")); } public void onError(ApiException e) { throw new AssertionError(e.getMessage()); } });
        }
        settle();
        int boris = signIn("boris@example.com", "boris-password-2");
        ApiClient.Callback ignore = new ApiClient.Callback() { public void onSuccess(JSONObject j) {} public void onError(ApiException e) {} };
        // User 2 likes all 50 accounts directly through the API, bypassing LikeQuota, so only the
        // server knows the limit is reached.
        for (int id : ids) api().post("likes/action.php", new JSONObject().put("target_id", id).put("type", "like"), true, ignore);
        settle();
        ProfileActivity vera = open(3);
        // The server refuses the next like. The screen then marks the local quota exhausted and
        // shows the limit overlay.
        click(vera, "♥ Нравится");
        assertTrue(LikeQuota.isExhausted(vera, boris));
        assertTrue(overlay(vera, "lsh_like_limit"));
        // User 3 is VIP, so its like shows the VIP toast and leaves its local quota at the full
        // 50.
        signIn("vera@example.com", "vera-password-3");
        ProfileActivity asVip = open(2);
        click(asVip, "♥ Нравится");
        assertEquals("👑 VIP · лайк отправлен", ShadowToast.getTextOfLatestToast());
        assertEquals(50, LikeQuota.remaining(asVip, 3));
    }

    @Test public void missingProfileAnswers52AndWriteOpensOnlyAMatchedChat() throws Exception {
        signInAnna();
        // User 4 does not exist, so the screen finishes with result code 52 and puts the id in
        // profile_missing_user_id.
        ProfileActivity gone = open(4);
        assertTrue(gone.isFinishing());
        assertEquals(52, shadowOf(gone).getResultCode());
        assertEquals(4, shadowOf(gone).getResultIntent().getIntExtra("profile_missing_user_id", 0));
        ProfileActivity vera = open(3);
        // Without a mutual like, the write button only shows a toast and starts nothing.
        click(vera, "💬 Написать");
        assertEquals("Написать можно после взаимного лайка.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(vera).getNextStartedActivity());
        // User 2 is matched with user 1, so the write button opens ChatActivity with a
        // conversation.
        ProfileActivity boris = open(2);
        click(boris, "💬 Написать");
        Intent chat = shadowOf(boris).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(2, chat.getIntExtra("partner_id", 0));
        assertTrue(chat.getIntExtra("conversation_id", 0) > 0);
    }

    @Test public void giftReportAndBlock() throws Exception {
        signInAnna();
        ProfileActivity boris = open(2);
        click(boris, "🎁 Подарить");
        // Picks the first gift and confirms. The first entry of the gift inventory then has qty 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();
        assertEquals("🎁 Подарок отправлен", ShadowToast.getTextOfLatestToast());
        assertEquals(1, call("GET", "gifts/index.php", null).getJSONArray("inventory").getJSONObject(0).getInt("qty"));
        click(boris, "⋯ Ещё");
        // In the more menu, item 1 is report, followed by reason 0. Item 0 of the same menu is
        // block.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();
        assertEquals("Жалоба отправлена", ShadowToast.getTextOfLatestToast());
        click(boris, "⋯ Ещё");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();
        // Blocking finishes the screen. Afterwards the profile answers 404 and the match list is
        // empty.
        assertTrue(boris.isFinishing());
        assertEquals(404, call("GET", "profiles/show.php?id=2", null).getInt("error_status"));
        assertEquals(0, call("GET", "matches/index.php?limit=100", null).getJSONArray("items").length());
    }
}
