/*
 * Builds a strip of promoted profile cards that scrolls sideways forever and adds it to a given
 * vertical layout, then keeps it in step with the server. add creates a hidden container and polls
 * the boosted endpoint on the main looper: first 220 ms after layout or attach, then every 12
 * seconds while attached. Each response is reduced to a signature, and render rebuilds the cards
 * and their scrolling animator only when that signature differs from the one stored earlier. The
 * container's tag holds a State that every step shares: the last signature and the running
 * animator, which the attach and detach listeners start and cancel.
 */
package com.lanralor.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoostStrip {
    private BoostStrip() {}

    /**
     * Receives the positive id of a tapped card; when null is passed, cards are not clickable.
     */
    public interface ProfileOpener { void open(int userId); }

    /**
     * Returns without adding anything if activity, api or outer is null. The box starts GONE, so
     * it takes no space until a non-empty response is rendered.
     */
    public static void add(Activity activity, ApiClient api, LinearLayout outer, ProfileOpener opener) {
        if (activity == null || api == null || outer == null) return;
        FrameLayout box = new FrameLayout(activity);
        box.setClipChildren(true);
        box.setClipToPadding(true);
        box.setPadding(0, Ui.dp(activity, 5), 0, Ui.dp(activity, 5));
        box.setBackground(Ui.verticalGradient(Ui.CARD, Ui.SURFACE, 18));
        box.setVisibility(View.GONE);
        // Inner height is 92 - 5 - 5 = 82 dp, which fits the card row exactly: it starts at a 20
        // dp top margin and its cards are 62 dp tall.
        outer.addView(box, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 92)));
        Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the lambda reach its own instance, so it can re-post itself.
        // The same instance is needed so that removeCallbacks finds and cancels the pending poll.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            // Ends the polling chain once the box has left the window.
            if (!box.isAttachedToWindow()) {
                return;
            }
            refresh(activity, api, box, opener, handler, refresh[0]);
        };
        box.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // Removing before posting keeps repeated attaches from queuing several parallel
                // polls.
                handler.removeCallbacks(refresh[0]);
                handler.postDelayed(refresh[0], 220);
                // Detach cancelled the scroll, and an unchanged signature skips the rebuild, so the
                // strip resumes it here.
                Object tag = box.getTag();
                if (tag instanceof State && ((State) tag).animator != null) ((State) tag).animator.start();
            }
            @Override public void onViewDetachedFromWindow(View view) {
                // Cancels the pending poll and stops the scroll. Because schedule() also refuses
                // to re-post while detached, polling stays stopped until the next attach.
                handler.removeCallbacks(refresh[0]);
                Object tag = box.getTag();
                if (tag instanceof State && ((State) tag).animator != null) {
                    ((State) tag).animator.cancel();
                }
            }
        });
        // Starts polling even when the box was already attached before the listener was
        // registered, since no attach event arrives in that case.
        box.post(() -> {
            handler.removeCallbacks(refresh[0]);
            handler.postDelayed(refresh[0], 220);
        });
    }

    private static void refresh(Activity activity, ApiClient api, FrameLayout box, ProfileOpener opener, Handler handler, Runnable refresh) {
        // The timestamp makes every request URL unique, so no cached response is reused.
        api.get("premium/boosted.php?limit=40&ts=" + System.currentTimeMillis(), true, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                JSONArray incoming = json.optJSONArray("items");
                // A missing items array counts as empty. That hides the box when it changes the
                // signature.
                if (incoming == null) incoming = new JSONArray();
                String signature = BoostStrip.signature(incoming);
                Object oldTag = box.getTag();
                State oldState = oldTag instanceof State ? (State) oldTag : null;
                // Rebuild only when the set of promoted profiles changed.
                if (oldState == null || !signature.equals(oldState.signature)) {
                    render(activity, box, incoming, signature, opener);
                }
                // The next poll is scheduled after both success and error, so a failed request
                // does not end polling.
                schedule();
            }

            @Override public void onError(ApiException exception) {
                schedule();
            }

            private void schedule() {
                if (box.isAttachedToWindow()) {
                    handler.removeCallbacks(refresh);
                    handler.postDelayed(refresh, 12_000);
                }
            }
        });
    }

    /**
     * Joins "id@promoted_until;" for the first 40 entries, skipping null entries, non-positive ids
     * and repeated ids. This is the same filter render uses. For example, ids 7, 7, 0 and then 9
     * with until "x" give "7@;9@x;". Order matters, so a reordering alone also causes a rebuild.
     */
    private static String signature(JSONArray items) {
        StringBuilder builder = new StringBuilder();
        HashSet<Integer> seen = new HashSet<>();
        for (int index = 0; items != null && index < items.length() && index < 40; index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            int id = item.optInt("id");
            if (id <= 0 || !seen.add(id)) continue;
            builder.append(id).append('@').append(item.optString("promoted_until", "")).append(';');
        }
        return builder.toString();
    }

    /**
     * The old animator is cancelled and the new State is stored before the empty check. An empty
     * result therefore still records its signature, and later empty responses skip the rebuild.
     */
    private static void render(Activity activity, FrameLayout box, JSONArray source, String signature, ProfileOpener opener) {
        Object oldTag = box.getTag();
        if (oldTag instanceof State && ((State) oldTag).animator != null) {
            ((State) oldTag).animator.cancel();
        }
        State state = new State();
        state.signature = signature == null ? "" : signature;
        box.setTag(state);
        box.removeAllViews();
        ArrayList<JSONObject> items = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        for (int index = 0; source != null && index < source.length() && index < 40; index++) {
            JSONObject item = source.optJSONObject(index);
            int id = item == null ? 0 : item.optInt("id");
            if (id > 0 && seen.add(id)) items.add(item);
        }
        if (items.isEmpty()) {
            box.setVisibility(View.GONE);
            return;
        }
        box.setVisibility(View.VISIBLE);
        // The count shown is the number of unique, valid cards, capped at 40.
        TextView title = Ui.text(activity, "↑ Сейчас наверху  •  " + items.size(), 10, Ui.MUTED, true);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-2, Ui.dp(activity, 18), Gravity.TOP | Gravity.LEFT);
        titleParams.setMargins(Ui.dp(activity, 7), Ui.dp(activity, 1), 0, 0);
        box.addView(title, titleParams);

        FrameLayout line = new FrameLayout(activity);
        FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(-1, Ui.dp(activity, 66), Gravity.TOP | Gravity.LEFT);
        lineParams.topMargin = Ui.dp(activity, 20);
        box.addView(line, lineParams);

        float density = Math.max(1f, activity.getResources().getDisplayMetrics().density);
        int widthDp = (int) (activity.getResources().getDisplayMetrics().widthPixels / density);
        // Card width is a quarter of the screen width less 12 dp, clamped to 94..104 dp. A 360 dp
        // screen gives 348 / 4 = 87, which rises to 94. A 412 dp screen gives 400 / 4 = 100.
        int cardDp = Math.max(94, Math.min(104, (widthDp - 12) / 4));
        int gapDp = 6;
        int cardPx = Ui.dp(activity, cardDp);
        int stepPx = Ui.dp(activity, cardDp + gapDp);
        // One cycle is the length of the whole row, including one gap per card. Scrolling by
        // exactly this much brings the row back to its start.
        int cyclePx = Math.max(stepPx, items.size() * stepPx);
        ArrayList<View> cards = new ArrayList<>();
        for (JSONObject item : items) {
            View card = mini(activity, item, opener);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cardPx, Ui.dp(activity, 62), Gravity.TOP | Gravity.LEFT);
            line.addView(card, params);
            cards.add(card);
        }
        // Posted so the animation begins after the row is laid out. It is skipped if the box was
        // detached in the meantime.
        line.post(() -> {
            if (!box.isAttachedToWindow()) return;
            // A single card does not scroll; it sits fixed 6 dp from the left edge.
            if (cards.size() == 1) {
                cards.get(0).setTranslationX(Ui.dp(activity, 6));
                return;
            }
            // Scroll speed of about 145 dp per second, clamped to a sane duration.
            long duration = Math.max(3_600, Math.min(26_000, (long) (cyclePx / density / 145f * 1000f)));
            ValueAnimator animator = ValueAnimator.ofFloat(0f, cyclePx);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(duration);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(update -> {
                float progress = (Float) update.getAnimatedValue();
                for (int index = 0; index < cards.size(); index++) {
                    float x = index * stepPx - progress;
                    // Wrap each card around the cycle so it re-enters from the right after leaving on the left.
                    float wrapped = ((x + cardPx) % cyclePx + cyclePx) % cyclePx - cardPx;
                    cards.get(index).setTranslationX(wrapped);
                }
            });
            // Kept in the shared State so the detach listener and the next render can cancel it,
            // and the attach listener can restart it.
            state.animator = animator;
            animator.start();
        });
    }

    /**
     * Builds one card: a ringed avatar on the left and a name and location column on the right.
     * The ring is purple for VIP profiles and pale grey otherwise.
     */
    private static View mini(Activity activity, JSONObject item, ProfileOpener opener) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(activity, 5), Ui.dp(activity, 4), Ui.dp(activity, 5), Ui.dp(activity, 4));
        card.setBackground(Ui.round(Ui.CARD, 16, Ui.BORDER, 1));
        card.setElevation(Ui.dp(activity, 3));

        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout avatarRing = new FrameLayout(activity);
        avatarRing.setPadding(Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2), Ui.dp(activity, 2));
        avatarRing.setBackground(Ui.round(item.optBoolean("is_vip") ? Color.rgb(184, 72, 231) : Color.rgb(238, 236, 246), 13, 0, 0));
        avatar.setBackground(Ui.round(Color.rgb(242, 241, 247), 11, 0, 0));
        avatar.setClipToOutline(true);
        avatarRing.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        card.addView(avatarRing, new LinearLayout.LayoutParams(Ui.dp(activity, 36), Ui.dp(activity, 36)));
        ImageLoader.load(avatar, item.optString("avatar_url", ""), false);

        LinearLayout copy = Ui.column(activity, 0);
        String name = item.optString("name", "").trim();
        if (name.isEmpty()) name = "Профиль";
        // Keeps only the first word, cut to 13 characters. For example, "  Anna Maria " becomes
        // "Anna". An empty name falls back to the placeholder set above.
        name = name.split("\\s+")[0];
        if (name.length() > 13) name = name.substring(0, 13);
        int age = item.optInt("age", 0);
        LinearLayout nameRow = new LinearLayout(activity);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        // The age is appended only when it is positive.
        TextView nameView = Ui.text(activity, name + (age > 0 ? ", " + age : ""), 9, Ui.TEXT, true);
        nameView.setSingleLine(true);
        nameRow.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));
        if (item.optBoolean("is_vip")) {
            TextView vip = Ui.text(activity, "VIP", 7, Ui.GOLD, true);
            vip.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 2), Ui.dp(activity, 4), Ui.dp(activity, 2));
            vip.setBackground(Ui.round(Color.rgb(255, 247, 223), 999, 0, 0));
            nameRow.addView(vip);
        }
        copy.addView(nameRow);
        String locality = item.optString("city", "").trim();
        // City falls back to region, and the location line is left out when both are empty.
        if (locality.isEmpty()) locality = item.optString("region", "").trim();
        if (!locality.isEmpty()) {
            copy.addView(Ui.gap(activity, 3));
            TextView where = Ui.text(activity, locality, 7, Ui.MUTED, false);
            where.setSingleLine(true);
            copy.addView(where);
        }
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.setMargins(Ui.dp(activity, 6), 0, 0, 0);
        card.addView(copy, copyParams);

        int id = item.optInt("id");
        // render passes only positive ids, so in practice this check matters when the opener is
        // null.
        if (id > 0 && opener != null) card.setOnClickListener(view -> opener.open(id));
        Ui.pressEffect(card);
        return card;
    }

    /**
     * One instance is created per render and stored as the box's tag. Its empty default signature
     * never matches a non-empty signature, so the first list of profiles is always built.
     */
    private static final class State {
        String signature = "";
        ValueAnimator animator;
    }
}
