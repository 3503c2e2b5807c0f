/*
 * Covers ChatActivity and CallActivity for the signed-in user's first match, checking the server
 * through the Harness call helper after each UI step. Tests open the chat by the conversation id
 * of that match, then drive message long-press menus, the header menu and the call button,
 * switching accounts where the partner must write or call. The call-screen test feeds permission
 * results directly and inspects the page and JavaScript bridge given to its WebView.
 */
package com.lanralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat with Boris and the call screen. */
public class ChatTest extends Harness {
    private int conversation;

    private ChatActivity openChat() throws Exception {
        signInAnna();
        // The match at index 0 is the one used throughout; its conversation id goes into the
        // intent and into later message queries.
        conversation = call("GET", "matches/index.php?limit=100", null).getJSONArray("items").getJSONObject(0).getInt("conversation_id");
        return launch(ChatActivity.class, new Intent().putExtra("conversation_id", conversation).putExtra("partner_name", "Борис"));
    }

    private JSONArray messages() throws Exception { return call("GET", "chat/messages.php?conversation_id=" + conversation + "&limit=100", null).getJSONArray("items"); }

    private void send(ChatActivity c, String text) { ((EditText) find(c, "Сообщение…")).setText(text); click(c, "➤"); }

    /**
     * The text view itself is not long-clickable, so the loop climbs parents to the bubble that
     * owns the long-press menu; item picks an entry from that menu.
     */
    private void messageAction(ChatActivity c, String text, int item) { View bubble = find(c, text); while (!bubble.isLongClickable()) bubble = (View) bubble.getParent(); bubble.performLongClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); settle(); }

    private static void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void loadsSendsTextAndPhotoAndReacts() throws Exception {
        ChatActivity c = openChat();
        assertTrue(texts(c).contains("Привет! Как прошёл день?"));
        // Whitespace-only input must not be sent: the conversation still holds its two seeded
        // messages.
        send(c, "   ");
        assertEquals(2, messages().length());
        send(c, "Увидимся в семь?");
        assertEquals("", ((EditText) find(c, "Сообщение…")).getText().toString());
        assertTrue(texts(c).contains("Увидимся в семь?"));
        click(c, "📷");
        Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
        File photo = new File(c.getCacheDir(), "beach.png");
        // Writes an 8×8 PNG into the cache so the picker result points at a real file the upload
        // can read.
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(com.lanralor.stubs.Backend.png(0x3366CC, 8, 8)); }
        shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
        // Index 3: the two seeded messages, the text sent above, then the photo.
        JSONObject last = messages().getJSONObject(3);
        assertTrue(last.getString("image_url").startsWith("http://127.0.0.1"));
        // Image loads run outside the API pool that settle watches, so await polls until two shown
        // ImageViews hold decoded bitmaps.
        await(() -> views(c.getWindow().getDecorView()).stream().filter(v -> v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable).count() == 2);
        assertEquals("📷", find(c, "📷").getText().toString());
        // Item 0 of the message menu opens the reaction choices, and item 0 there adds the first
        // reaction; the bubble then shows it with count 1.
        messageAction(c, "Привет! Как прошёл день?", 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertTrue(texts(c).contains("❤️ 1"));
    }

    @Test public void linkPreviewsOpenTheGamesNotice() throws Exception {
        ChatActivity c = openChat();
        // Both links must produce previews: the video link a caption card, the games page a card
        // titled with the game that opens a notice about playing on the website.
        send(c, "Смотри https://youtu.be/dQw4w9WgXcQ, и ещё https://amorino.example/Poker.php/!");
        assertTrue(texts(c).contains("▶ YouTube · открыть видео"));
        click(c, "Texas Hold’em Poker");
        assertTrue(texts(dialogRoot()).contains("В игры можно играть на нашем сайте."));
    }

    @Test public void deleteNeedsVipReportIsOnceAndStealthHidesTheReadMark() throws Exception {
        ChatActivity c = openChat();
        // Item 1 of the message menu leads to deletion; without VIP, pressing delete yields an
        // explanation instead.
        messageAction(c, "Привет! Отлично, была в кино", 1);
        clickInDialog("Удалить");
        assertEquals("Удаление у обоих доступно только VIP.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Reports the same message twice, through menu item 1, reason 0 and confirmation; the
        // first toast says sent, the second says already sent.
        for (String expected : new String[]{"Жалоба отправлена", "Жалоба уже была отправлена"}) {
            messageAction(c, "Привет! Как прошёл день?", 1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            confirm(); settle();
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
        // Registers a paid token with the backend and verifies it as vip_month, then opens a fresh
        // chat screen so the VIP status is loaded.
        backend.paidTokens.add("vip-1");
        call("POST", "play_billing/verify.php", new JSONObject().put("product_id", "vip_month").put("purchase_token", "vip-1").put("order_id", ""));
        ChatActivity vip = launch(ChatActivity.class, new Intent().putExtra("conversation_id", conversation));
        messageAction(vip, "Привет! Отлично, была в кино", 1);
        clickInDialog("Удалить");
        assertFalse(texts(vip).contains("Привет! Отлично, была в кино"));
        // The stealth-read toggle is labelled as off; clicking it turns stealth reading on.
        click(vip, "○ Выключено");
        assertEquals("Скрытое чтение включено", ShadowToast.getTextOfLatestToast());
        // The partner writes while stealth is on; opening the chat as the user must leave that
        // message's read_at null when the partner reads the list back.
        signIn("boris@example.com", "boris-password-2");
        call("POST", "chat/send.php", new JSONObject().put("conversation_id", conversation).put("body", "Ты тут?"));
        signInAnna();
        launch(ChatActivity.class, new Intent().putExtra("conversation_id", conversation));
        signIn("boris@example.com", "boris-password-2");
        JSONArray seen = messages();
        assertTrue(seen.getJSONObject(seen.length() - 1).isNull("read_at"));
    }

    @Test public void clearingTheDialogEndsTheMatch() throws Exception {
        ChatActivity c = openChat();
        // Header menu item 1 leads to the clear-dialog confirmation; confirming finishes the chat
        // with RESULT_OK and the match disappears from the list.
        click(c, "⋯");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        clickInDialog("Удалить");
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
        assertEquals(0, call("GET", "matches/index.php?limit=100", null).getJSONArray("items").length());
    }

    @Test public void callsWaitForTheMatchAndAnIncomingCallCanBeRejected() throws Exception {
        signInAnna();
        conversation = call("GET", "matches/index.php?limit=100", null).getJSONArray("items").getJSONObject(0).getInt("conversation_id");
        // With the server down the match info never loads, so the call button only toasts and
        // starts nothing.
        backend.stop();
        ChatActivity offline = launch(ChatActivity.class, new Intent().putExtra("conversation_id", conversation));
        views(offline.getWindow().getDecorView()).stream().filter(v -> v instanceof android.widget.Button && "☎".contentEquals(((android.widget.Button) v).getText())).findFirst().get().performClick();
        assertEquals("Сначала загружается информация о матче.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());
        useBackend(false);
        signInAnna();
        ChatActivity early = launch(ChatActivity.class, new Intent().putExtra("conversation_id", conversation));
        click(early, "☎");
        Intent outgoing = shadowOf(early).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), outgoing.getComponent().getClassName());
        assertEquals("audio", outgoing.getStringExtra("call_type"));
        int match = outgoing.getIntExtra("match_id", 0);
        signIn("boris@example.com", "boris-password-2");
        int callId = call("POST", "chat/call.php", new JSONObject().put("action", "start").put("match_id", match).put("call_type", "video")).getInt("call_id");
        signInAnna();
        ChatActivity c = launch(ChatActivity.class, new Intent().putExtra("conversation_id", conversation).putExtra("partner_name", "Борис"));
        // Advances the main-looper clock by 1.5 s so delayed work posted by the chat runs; the
        // incoming-call dialog appears only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        settle();
        AlertDialog ring = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("📹 Входящий видеозвонок", shadowOf(ring).getTitle().toString());
        ring.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        // Polls for the call's state; declining the ring must have marked it rejected on the
        // server.
        JSONObject poll = call("GET", "chat/call.php?action=poll&match_id=" + match + "&after_signal_id=0&call_id=" + callId, null);
        assertEquals("rejected", poll.getJSONObject("call").getString("status"));
    }

    @Test public void callScreenNeedsPermissionsThenBuildsThePageWithItsBridge() throws Exception {
        signInAnna();
        Intent video = new Intent().putExtra("match_id", 9).putExtra("partner_name", "Борис").putExtra("call_type", "video");
        CallActivity refused = launch(CallActivity.class, video);
        // Calls the result handler directly with request code 731, audio granted (0) and camera
        // denied (-1); one denial is enough to toast and finish.
        refused.onRequestPermissionsResult(731, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, new int[]{0, -1});
        assertEquals("Для звонка нужен доступ к камере и микрофону", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        CallActivity call = launch(CallActivity.class, video);
        WebView web = (WebView) views(call.getWindow().getDecorView()).stream().filter(v -> v instanceof WebView).findFirst().get();
        // The page is loaded from a string, so its text can be checked for the match id, the
        // quoted partner name and the current access token.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("MATCH=9") && page.contains("NAME=\"Борис\"") && page.contains("TOKEN=\"" + api().tokens().access() + "\""));
        ((CallActivity.Bridge) shadowOf(web).getJavascriptInterface("AndroidCall")).finish();
        // The looper is run so the finish requested through the bridge takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.isFinishing());
    }
}
