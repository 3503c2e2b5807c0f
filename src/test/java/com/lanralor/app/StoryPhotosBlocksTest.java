/*
 * Covers three screens. For StoryActivity it checks the input rules, view counting, reactions,
 * report and block. For PhotosActivity it checks the upload notice, the five-photo limit and
 * delete. For BlocksActivity it checks unblocking. Dialogs are driven through confirm() and
 * pick(), and results are cross-checked by calling the API directly.
 */
package com.lanralor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A story, my photos, the blocked list. */
public class StoryPhotosBlocksTest extends Harness {
    /**
     * Accepts the latest dialog, runs pending main-looper work and then settles, in that order,
     * before the test asserts.
     */
    private void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); settle(); }
    /**
     * Chooses one item in the latest dialog, so successive calls walk down nested menus.
     */
    private void pick(int item) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); settle(); }

    /**
     * Returns user 2's story from the story list, or null once it is gone.
     */
    private JSONObject borisStory() throws Exception {
        JSONArray items = call("GET", "stories/index.php", null).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getInt("user_id") == 2) return items.getJSONObject(i);
        return null;
    }

    @Test public void storyOpensOnlyFromValidJsonAndShowsVideo() throws Exception {
        signInAnna();
        // With no intent, or with JSON whose id is 0, the screen finishes at once.
        assertTrue(launch(StoryActivity.class, null).isFinishing());
        assertTrue(launch(StoryActivity.class, new Intent().putExtra("story_json", "{\"id\":0}")).isFinishing());
        // A video story with a valid id stays open and holds a VideoView.
        StoryActivity video = launch(StoryActivity.class, new Intent().putExtra("story_json", new JSONObject().put("id", 5).put("user_id", 2).put("media_type", "video").put("media_url", backend.apiUrl() + "x.mp4").toString()));
        assertFalse(video.isFinishing());
        assertTrue(views(video.getWindow().getDecorView()).stream().anyMatch(v -> v instanceof VideoView));
    }

    @Test public void storyIsCountedReactedToAndItsOwnerReportedAndBlocked() throws Exception {
        signInAnna();
        StoryActivity s = launch(StoryActivity.class, new Intent().putExtra("story_json", borisStory().toString()));
        // Opening the story counts one view.
        assertEquals(1, borisStory().getInt("views"));
        click(s, "🔥");
        assertEquals("🔥 Отправлено", ShadowToast.getTextOfLatestToast());
        // A second tap on the same reaction removes it.
        click(s, "🔥");
        assertEquals("Реакция убрана", ShadowToast.getTextOfLatestToast());
        click(s, "•••");
        // Menu item 2, then reason 0, files a report. Item 1 blocks, which finishes with RESULT_OK
        // and removes the owner's story from the list.
        pick(2); pick(0); confirm();
        assertEquals("Жалоба отправлена", ShadowToast.getTextOfLatestToast());
        click(s, "•••");
        pick(1); confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
        assertNull(borisStory());
    }

    /**
     * Writes an 8 by 8 PNG into the cache dir and returns a file Uri for it.
     */
    private Uri photoFile(Activity a, String name) throws Exception {
        File f = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(com.lanralor.stubs.Backend.png(0xCC3366, 8, 8)); }
        return Uri.fromFile(f);
    }

    @Test public void photoUploadFollowsTheNoticeUntilTheLimitAndDeleteFreesASlot() throws Exception {
        signInAnna();
        PhotosActivity p = launch(PhotosActivity.class, null);
        assertTrue(texts(p).contains("Использовано 2 из 5"));
        // The add button first shows a notice and starts no picker.
        click(p, "＋ Добавить фото");
        assertNull(shadowOf(p).getNextStartedActivityForResult());
        clickInDialog("Понимаю, выбрать файл");
        // Accepting the notice starts ACTION_OPEN_DOCUMENT. Returning a file uploads it for
        // moderation, which raises usage from 2 to 3 of 5.
        Intent picker = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(p).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photoFile(p, "me.png")));
        settle();
        assertEquals("Фото загружено и отправлено на модерацию.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertTrue(texts(p).contains("Использовано 3 из 5") && texts(p).contains("⏳ На модерации"));
        ApiClient.Callback none = new ApiClient.Callback() { public void onSuccess(JSONObject j) {} public void onError(ApiException e) {} };
        // Two direct uploads reach the limit: at 5 of 5 the add button is disabled. Deleting one
        // photo frees a slot and enables the button again.
        for (int i = 0; i < 2; i++) api().postMultipart("me/photos.php", new LinkedHashMap<>(), "photo", photoFile(p, "more" + i + ".png"), true, none);
        settle();
        PhotosActivity full = launch(PhotosActivity.class, null);
        assertTrue(texts(full).contains("Использовано 5 из 5"));
        assertFalse(find(full, "＋ Добавить фото").isEnabled());
        click(full, "Удалить фото");
        confirm();
        assertTrue(texts(full).contains("Использовано 4 из 5"));
        assertTrue(find(full, "＋ Добавить фото").isEnabled());
    }

    @Test public void blockedUserIsListedAndUnblocked() throws Exception {
        signInAnna();
        // User 2 is blocked through the API before the screen opens.
        call("POST", "blocks/index.php", new JSONObject().put("target_id", 2));
        BlocksActivity b = launch(BlocksActivity.class, null);
        assertTrue(texts(b).contains("@boris • Москва"));
        click(b, "Разблокировать");
        confirm();
        assertEquals("Пользователь разблокирован", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(b).contains("Заблокированных пользователей нет."));
        // After unblocking, user 2's profile can be fetched again.
        assertEquals("Борис", call("GET", "profiles/show.php?id=2", null).getJSONObject("profile").getString("name"));
    }
}
