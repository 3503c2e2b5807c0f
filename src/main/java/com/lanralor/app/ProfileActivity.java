/*
 * Shows another user's dating profile. It fetches the profile from the server by the user_id
 * intent extra, builds the whole screen in code from the JSON reply, and wires up like, chat,
 * gift, block and report actions. onCreate reads the viewer's stored VIP flag and the target id,
 * then load shows a spinner and requests the profile. The reply goes either to render, which
 * replaces the content view, or to the error handler, which may close the screen with a result for
 * the caller. render fills the profile fields and viewerVip, and the click handlers read them
 * later, so every action depends on render having run first.
 */
package com.lanralor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends Activity {
    private ApiClient api;
    private int userId;
    private String profileName = "";
    private String profileAvatarUrl = "";
    /**
     * Starts from relationship.liked_by_me in the profile reply and becomes true after a
     * successful like. like() checks it to refuse a second like without sending a request.
     */
    private boolean profileLikedByMe = false;
    /**
     * Refers to the signed-in viewer, not the profile owner. onCreate seeds it from VipState, and
     * syncViewerVip overwrites it whenever the reply carries a VIP flag. When true, like() skips
     * the daily quota.
     */
    private boolean viewerVip = false;
    /**
     * Filled by render; the scrolling column that holds every section of the profile screen.
     */
    private LinearLayout root;

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = LoveSpaceApp.get().api();
        // Read from stored state before any network call, so the quota logic has a value even if
        // the reply carries no viewer flag.
        viewerVip = VipState.isActive(this, api.tokens().userId());
        userId = getIntent().getIntExtra("user_id", 0);
        // A missing extra defaults to 0. Any id below 1 closes the screen without making a
        // request.
        if (userId < 1) { finish(); return; }
        load();
    }

    private void load() {
        // The spinner stays as the content view until render swaps in the built layout.
        setContentView(Ui.loading(this, "Загружаем анкету…"));
        api.get("profiles/show.php?id=" + userId, true, new ApiClient.Callback() {
            public void onError(ApiException e) { handleProfileLoadError(e); }
            public void onSuccess(JSONObject j) { render(j); }
        });
    }



    /**
     * A missing profile returns result code 52 to the caller, with the id under
     * profile_missing_user_id, then closes the screen. Any other error only shows a dialog, and
     * the loading view stays underneath it.
     */
    private void handleProfileLoadError(ApiException e) {
        if (isMissingProfile(e)) {
            Intent out = new Intent().putExtra("profile_missing_user_id", userId);
            setResult(52, out);
            Ui.toast(this, "Эта анкета уже удалена.");
            finish();
            return;
        }
        Ui.errorDialog(this, "Анкета", e);
    }

    /**
     * A 404 status wins outright. Otherwise the code and message are lowercased with Locale.ROOT,
     * with null treated as empty, and matched against English and Russian phrases. For example,
     * code "USER_NOT_FOUND" becomes "user_not_found" and matches. Code "not_found_x" fails the
     * exact not_found check and can still match through the message.
     */
    private boolean isMissingProfile(ApiException e) {
        if (e == null) return false;
        if (e.status == 404) return true;
        String code = e.code == null ? "" : e.code.toLowerCase(Locale.ROOT);
        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        return code.contains("user_not_found") || code.contains("profile_not_found")
            || code.equals("not_found")
            || msg.contains("пользователь не найден") || msg.contains("анкета не найдена")
            || msg.contains("user not found") || msg.contains("profile not found");
    }

    /**
     * syncViewerVip runs first, so the viewer's VIP state is updated even when the reply lacks a
     * profile. In that case the method returns early and the spinner stays on screen. Sections are
     * added top to bottom: header, optional VIP hero, media, identity card, actions, bio and
     * preferences. Click listeners are attached and the content view is swapped only at the very
     * end.
     */
    private void render(JSONObject j) {
        syncViewerVip(j);
        JSONObject p = j.optJSONObject("profile");
        JSONObject rel = j.optJSONObject("relationship");
        if (p == null) return;
        profileName = p.optString("name", "");
        profileAvatarUrl = p.optString("avatar_url", "");
        // When the relationship object is absent, the profile counts as not liked.
        profileLikedByMe = rel != null && rel.optBoolean("liked_by_me");
        Ui.applySystemBars(this);
        ScrollView sc = new ScrollView(this); sc.setFillViewport(true); sc.setClipToPadding(false);
        root = Ui.column(this, 12); root.setBackgroundColor(Ui.SURFACE);
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = Ui.softButton(this, "‹"); back.setTextSize(24);
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,52), Ui.dp(this,48)));
        TextView title = Ui.text(this, "Анкета", 20, Ui.TEXT, true);
        // Width 0 with weight 1 lets the title take whatever width the back button leaves. -2 is
        // WRAP_CONTENT.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, -2, 1); titleLp.setMargins(Ui.dp(this,12),0,0,0); top.addView(title, titleLp);
        back.setOnClickListener(v -> finish());
        root.addView(top); root.addView(Ui.gap(this, 12));

        boolean vip = p.optBoolean("is_vip");
        String coverUrl = extractCoverUrl(j, p);
        // The hero needs all three conditions: a VIP profile, an http(s) cover found by
        // extractCoverUrl, and an http(s) avatar.
        boolean richVipHero = vip && isHttpUrl(coverUrl) && isHttpUrl(p.optString("avatar_url", ""));

        // Блок с обложкой показывается только VIP-профилю, у которого есть и обложка, и аватар.
        if (richVipHero) {
            // When the hero is shown, it carries the name and avatar. For that reason the identity
            // card below skips the name line, and the media frame skips its VIP ring overlay.
            addVisitorVipHero(root, p, coverUrl);
            root.addView(Ui.gap(this, 12));
        }

        JSONArray photos = j.optJSONArray("photos");
        // Ширина берётся по экрану (минус боковые отступы), а высота делает кадр вертикальным.
        int mediaWidth = Math.max(Ui.dp(this, 240), getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24));
        // Worked example at density 3 on a 1080px screen: the width is max(720, 1080-72) = 1008.
        // The height is min(1560, round(1008*1.18) = 1189) = 1189. The 240dp floor stops narrow
        // screens from collapsing, and the 520dp cap limits height on wide ones.
        int mediaHeight = Math.min(Ui.dp(this, 520), Math.round(mediaWidth * 1.18f));

        FrameLayout media = new FrameLayout(this);
        media.setBackground(Ui.round(Ui.SOFT_PURPLE, 26, 0, 0));
        // Clipping to the rounded background's outline keeps the photos and overlays inside the
        // 26dp corners.
        media.setClipToOutline(true);

        if (photos != null && photos.length() > 0) {
            final int photoCount = photos.length();
            final int photoGap = Ui.dp(this, 8);
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            hs.setOverScrollMode(View.OVER_SCROLL_NEVER);
            hs.setFillViewport(true);
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < photoCount; i++) {
                JSONObject ph = photos.optJSONObject(i);
                // A non-object entry still gets a tile, loaded with an empty url, so the tile
                // count always equals photos.length().
                final String previewUrl = ph == null ? "" : ph.optString("url");
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setBackground(Ui.round(Ui.SOFT_PURPLE, 26, 0, 0));
                ImageLoader.load(iv, previewUrl, false);
                iv.setOnClickListener(v -> Ui.showImagePreview(ProfileActivity.this, previewUrl, profileName));
                Ui.pressEffect(iv);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mediaWidth, mediaHeight);
                // The gap goes only between tiles, so the last tile ends flush with the row.
                if (i < photoCount - 1) lp.setMargins(0, 0, photoGap, 0);
                line.addView(iv, lp);
            }
            // WRAP_CONTENT width lets the row grow with the number of tiles so it can scroll.
            // MATCH_PARENT height fills the frame.
            hs.addView(line, new FrameLayout.LayoutParams(-2, -1));
            media.addView(hs, new FrameLayout.LayoutParams(-1, -1));
            if (photoCount > 1) {
                // The counter appears only when there is more than one photo, and it starts at the
                // first tile.
                TextView count = Ui.badge(this, "1 / " + photoCount, Color.argb(205, 20, 20, 28), Color.WHITE);
                FrameLayout.LayoutParams countLp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
                countLp.setMargins(0, 0, Ui.dp(this, 12), Ui.dp(this, 12));
                media.addView(count, countLp);
                hs.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // Each page spans one tile plus one gap. With width 1008 and gap 24, scrollX
                    // 1500 gives 1500/1032 ≈ 1.45, which rounds to 1 and shows "2 / n". The clamp
                    // keeps the index within 0 to photoCount-1 at either end of the scroll.
                    int page = Math.round((float) scrollX / (mediaWidth + photoGap));
                    page = Math.max(0, Math.min(photoCount - 1, page));
                    count.setText((page + 1) + " / " + photoCount);
                });
            }
        } else {
            // With no photos, the avatar alone fills the frame and opens the same full-screen
            // preview.
            ImageView av = new ImageView(this);
            av.setScaleType(ImageView.ScaleType.CENTER_CROP);
            av.setBackground(Ui.round(Ui.SOFT_PURPLE, 26, 0, 0));
            final String avatarOnlyUrl = p.optString("avatar_url");
            ImageLoader.load(av, avatarOnlyUrl, false);
            av.setOnClickListener(v -> Ui.showImagePreview(ProfileActivity.this, avatarOnlyUrl, profileName));
            Ui.pressEffect(av);
            media.addView(av, new FrameLayout.LayoutParams(-1, -1));
        }

        // A VIP profile without a hero still gets a ringed avatar pinned to the top-left corner of
        // the media frame.
        if (vip && !richVipHero && isHttpUrl(p.optString("avatar_url", ""))) {
            ImageView vipAv = new ImageView(this);
            FrameLayout ring = Ui.vipAvatar(this, vipAv, 78);
            final String vipAvatarUrl = p.optString("avatar_url", "");
            ImageLoader.load(vipAv, vipAvatarUrl, false);
            ring.setOnClickListener(v -> Ui.showImagePreview(ProfileActivity.this, vipAvatarUrl, profileName));
            Ui.pressEffect(ring);
            FrameLayout.LayoutParams ringLp = new FrameLayout.LayoutParams(Ui.dp(this,92), Ui.dp(this,92), Gravity.START | Gravity.TOP);
            ringLp.setMargins(Ui.dp(this,12), Ui.dp(this,12), 0, 0);
            media.addView(ring, ringLp);
        }
        root.addView(media, new LinearLayout.LayoutParams(-1, mediaHeight));
        root.addView(Ui.gap(this,12));

        LinearLayout identity = Ui.card(this);
        if (!richVipHero) {
            // The age is appended only when positive, and optInt yields 0 when the key is absent.
            TextView name = Ui.text(this, p.optString("name") + (p.optInt("age")>0 ? ", " + p.optInt("age") : ""), 26, Ui.TEXT, true);
            identity.addView(name); identity.addView(Ui.gap(this,7));
        }
        identity.addView(Ui.muted(this, "@" + p.optString("username") + (p.optString("city").isEmpty() ? "" : "  •  📍 " + p.optString("city"))));
        // The status row is built only when at least one badge applies. The real and online badges
        // keep their 6dp left margin even when no VIP badge comes before them.
        if (vip || p.optBoolean("is_real") || p.optBoolean("online")) {
            identity.addView(Ui.gap(this,11));
            LinearLayout statusRow = new LinearLayout(this); statusRow.setOrientation(LinearLayout.HORIZONTAL); statusRow.setGravity(Gravity.CENTER_VERTICAL);
            if (vip) statusRow.addView(Ui.vipBadge(this));
            if (p.optBoolean("is_real")) {
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2,-2); rp.setMargins(Ui.dp(this,6),0,0,0);
                statusRow.addView(Ui.realBadge(this), rp);
            }
            if (p.optBoolean("online")) {
                LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-2,-2); op.setMargins(Ui.dp(this,6),0,0,0);
                statusRow.addView(Ui.onlineBadge(this), op);
            }
            identity.addView(statusRow);
        }
        root.addView(identity);

        root.addView(Ui.gap(this,10));
        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL);
        // The label reflects the liked state at render time. like() relabels the same button after
        // a successful request.
        Button like = Ui.button(this, profileLikedByMe ? "♥ Уже нравится" : "♥ Нравится", true);
        Button chat = Ui.button(this, "💬 Написать", false);
        actions.addView(like, new LinearLayout.LayoutParams(0, Ui.dp(this,54), 1));
        LinearLayout.LayoutParams chatLp = new LinearLayout.LayoutParams(0, Ui.dp(this,54), 1); chatLp.setMargins(Ui.dp(this,8),0,0,0); actions.addView(chat, chatLp);
        root.addView(actions);

        root.addView(Ui.gap(this,8));
        LinearLayout secondary = new LinearLayout(this); secondary.setOrientation(LinearLayout.HORIZONTAL);
        Button gift = Ui.softButton(this, "🎁 Подарить"); Button more = Ui.softButton(this, "⋯ Ещё");
        secondary.addView(gift, new LinearLayout.LayoutParams(0, Ui.dp(this,48),1)); LinearLayout.LayoutParams moreLp = new LinearLayout.LayoutParams(0, Ui.dp(this,48),1); moreLp.setMargins(Ui.dp(this,8),0,0,0); secondary.addView(more,moreLp); root.addView(secondary);

        // The bio is trimmed, so a whitespace-only bio hides the card entirely.
        String bio = p.optString("bio").trim();
        if (!bio.isEmpty()) {
            root.addView(Ui.gap(this,12)); LinearLayout bioCard = Ui.flatCard(this, 16);
            bioCard.addView(Ui.sectionTitle(this, "О себе")); bioCard.addView(Ui.gap(this,8));
            bioCard.addView(Ui.text(this, bio, 16, Ui.TEXT, false)); root.addView(bioCard);
        }

        JSONArray looking = p.optJSONArray("looking_for"); JSONArray goals = p.optJSONArray("dating_goals");
        // The card appears when either array has items. Each subsection inside it is then added
        // only for its own non-empty array.
        if ((looking!=null && looking.length()>0) || (goals!=null && goals.length()>0)) {
            root.addView(Ui.gap(this,10)); LinearLayout prefCard = Ui.flatCard(this, 16);
            prefCard.addView(Ui.sectionTitle(this, "Знакомства"));
            if (looking!=null && looking.length()>0) { prefCard.addView(Ui.gap(this,10)); prefCard.addView(Ui.muted(this, "Ищет")); prefCard.addView(Ui.gap(this,3)); prefCard.addView(Ui.text(this, join(looking), 16, Ui.TEXT, true)); }
            if (goals!=null && goals.length()>0) { prefCard.addView(Ui.gap(this,10)); prefCard.addView(Ui.muted(this, "Цели знакомства")); prefCard.addView(Ui.gap(this,3)); prefCard.addView(Ui.text(this, join(goals), 16, Ui.TEXT, true)); }
            root.addView(prefCard);
        }

        root.addView(Ui.gap(this,28));
        // Listeners are attached only after all four buttons exist. like() receives its own button
        // so it can disable and relabel it.
        like.setOnClickListener(v -> like(like)); chat.setOnClickListener(v -> openConversation()); gift.setOnClickListener(v -> sendGift()); more.setOnClickListener(v -> moreMenu());
        sc.addView(root); setContentView(sc);
    }

    /**
     * FrameLayout draws later children on top. The order here is cover, darkening gradient, ringed
     * avatar, name block, then the VIP badge, all inside a 220dp-tall rounded frame.
     */
    private void addVisitorVipHero(LinearLayout parent, JSONObject p, String coverUrl) {
        FrameLayout hero = new FrameLayout(this);
        hero.setClipToOutline(true);
        hero.setBackground(Ui.round(Ui.SOFT_PURPLE, 24, 0, 0));

        ImageView cover = new ImageView(this);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        ImageLoader.loadOrHide(cover, coverUrl, false);

        View scrim = new View(this);
        // The gradient runs from transparent at the top to dark at the bottom, keeping the white
        // name text at the bottom edge readable over any cover.
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
            Color.TRANSPARENT, Color.argb(35, 12, 8, 24), Color.argb(215, 12, 8, 24)
        });
        // The gradient is rounded with the same 24dp radius as the hero background, so it does not
        // square off the corners.
        shade.setCornerRadius(Ui.dp(this, 24));
        scrim.setBackground(shade);
        hero.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        ImageView avatar = new ImageView(this);
        FrameLayout ring = Ui.vipAvatar(this, avatar, 92);
        final String heroAvatarUrl = p.optString("avatar_url", "");
        ImageLoader.load(avatar, heroAvatarUrl, false);
        // The fallback title is used only when the profile has no name key at all.
        ring.setOnClickListener(v -> Ui.showImagePreview(ProfileActivity.this, heroAvatarUrl, p.optString("name", "Фото профиля")));
        Ui.pressEffect(ring);
        FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(Ui.dp(this, 108), Ui.dp(this, 108), Gravity.START | Gravity.BOTTOM);
        alp.setMargins(Ui.dp(this, 15), 0, 0, Ui.dp(this, 13));
        hero.addView(ring, alp);

        LinearLayout identity = Ui.column(this, 0);
        identity.addView(Ui.text(this, p.optString("name") + (p.optInt("age") > 0 ? ", " + p.optInt("age") : ""), 22, Color.WHITE, true));
        String city = p.optString("city", "").trim();
        if (!city.isEmpty()) {
            identity.addView(Ui.gap(this, 4));
            identity.addView(Ui.text(this, "📍 " + city, 13, Color.rgb(241, 236, 250), false));
        }
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(-1, -2, Gravity.START | Gravity.BOTTOM);
        // The 130dp left margin clears the avatar: 15dp margin plus 108dp size is 123dp, leaving
        // 7dp before the text.
        ilp.setMargins(Ui.dp(this, 130), 0, Ui.dp(this, 16), Ui.dp(this, 20));
        hero.addView(identity, ilp);

        TextView badge = Ui.badge(this, "✦ VIP PROFILE", Color.argb(205, 28, 20, 48), Color.WHITE);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
        blp.setMargins(0, Ui.dp(this, 13), Ui.dp(this, 13), 0);
        hero.addView(badge, blp);

        parent.addView(hero, new LinearLayout.LayoutParams(-1, Ui.dp(this, 220)));
    }

    /**
     * Keys are checked in a fixed order, and the first trimmed http(s) value wins. The order is
     * the profile's cover_url, profile_cover_url and profile_cover, then the reply's cover and
     * cover_info objects, then a top-level cover_url. Null arguments are tolerated, and the result
     * is "" when nothing qualifies.
     */
    private String extractCoverUrl(JSONObject response, JSONObject profile) {
        String direct = profile == null ? "" : profile.optString("cover_url", "").trim();
        if (isHttpUrl(direct)) return direct;
        String alt = profile == null ? "" : profile.optString("profile_cover_url", "").trim();
        if (isHttpUrl(alt)) return alt;
        String alt2 = profile == null ? "" : profile.optString("profile_cover", "").trim();
        if (isHttpUrl(alt2)) return alt2;
        JSONObject cover = response == null ? null : response.optJSONObject("cover");
        if (cover != null) {
            // The url key is read only when cover_url is absent. A present but non-http cover_url
            // makes this object yield no cover.
            String c = cover.optString("cover_url", cover.optString("url", "")).trim();
            if (isHttpUrl(c)) return c;
        }
        JSONObject coverInfo = response == null ? null : response.optJSONObject("cover_info");
        if (coverInfo != null) {
            String c = coverInfo.optString("cover_url", coverInfo.optString("url", "")).trim();
            if (isHttpUrl(c)) return c;
        }
        String topLevel = response == null ? "" : response.optString("cover_url", "").trim();
        return isHttpUrl(topLevel) ? topLevel : "";
    }

    private boolean isHttpUrl(String value) {
        if (value == null) return false;
        String v = value.trim().toLowerCase(Locale.ROOT);
        return v.startsWith("https://") || v.startsWith("http://");
    }

    /**
     * Joins the items with ", ", for example ["a","b"] gives "a, b". An empty array gives "",
     * though callers only pass non-empty ones.
     */
    private String join(JSONArray a) { StringBuilder b = new StringBuilder(); for (int i=0;i<a.length();i++){ if(i>0)b.append(", "); b.append(a.optString(i)); } return b.toString(); }

    /**
     * Non-VIP viewers reserve a slot in the local daily quota before the request is sent. That
     * slot is given back on an ordinary error or a thrown exception. A server limit error marks
     * the quota exhausted instead of refunding. The button stays disabled while the request is in
     * flight.
     */
    private void like(Button b) {
        if (profileLikedByMe) {
            Ui.toast(this, "Ты уже поставил лайк этой анкете.");
            return;
        }
        int me = api.tokens().userId();
        // The viewer counts as VIP if either the field or freshly stored state says so. This
        // covers a VIP change saved after onCreate.
        boolean vipUnlimited = viewerVip || VipState.isActive(this, me);
        if (!vipUnlimited && LikeQuota.isExhausted(this, me)) {
            Ui.showLikeLimitCelebration(this, LikeQuota.MAX_PER_DAY);
            return;
        }
        // reserveLike is called only for non-VIP viewers, because the && short-circuits. VIP
        // viewers therefore never hold a reservation to refund.
        boolean reserved = !vipUnlimited && LikeQuota.reserveLike(this, me);
        // The reservation can still fail after the exhausted check passed, so the limit dialog is
        // shown here as well.
        if (!vipUnlimited && !reserved) {
            Ui.showLikeLimitCelebration(this, LikeQuota.MAX_PER_DAY);
            return;
        }
        b.setEnabled(false);
        try {
            // JSONObject.put throws a checked JSONException, which is why the call sits in a try.
            // The catch refunds the reservation and re-enables the button.
            api.post("likes/action.php", new JSONObject().put("target_id", userId).put("type", "like"), true, new ApiClient.Callback() {
                public void onSuccess(JSONObject j) {
                    // VIP likes never touch the quota. For others, the server reply is passed to
                    // LikeQuota after a successful like.
                    if (!vipUnlimited) LikeQuota.syncAfterLike(ProfileActivity.this, me, j);
                    profileLikedByMe = true;
                    b.setEnabled(true);
                    b.setText("♥ Уже нравится");
                    if (j.optBoolean("matched")) {
                        Ui.showMatchCelebration(ProfileActivity.this, profileName, profileAvatarUrl);
                    } else {
                        Ui.toast(ProfileActivity.this, vipUnlimited ? "👑 VIP · лайк отправлен" : "Лайк отправлен");
                    }
                }
                public void onError(ApiException e) {
                    b.setEnabled(true);
                    // On a server limit error the reserved slot is kept and the quota is marked
                    // exhausted, so the next tap is refused locally.
                    if (!vipUnlimited && LikeQuota.isLimitError(e)) {
                        LikeQuota.markExhausted(ProfileActivity.this, me);
                        Ui.showLikeLimitCelebration(ProfileActivity.this, LikeQuota.MAX_PER_DAY);
                    } else {
                        if (reserved) LikeQuota.restoreOne(ProfileActivity.this, me);
                        Ui.errorDialog(ProfileActivity.this, "Лайк", e);
                    }
                }
            });
        } catch (Exception e) {
            if (reserved) LikeQuota.restoreOne(this, me);
            b.setEnabled(true);
        }
    }

    /**
     * Four places in the reply are checked in order, and each key present overrides the previous
     * value. As a result, vip.active has the final say. For example, viewer.is_vip true with
     * vip.active false stores false. If no key is present, neither the field nor the stored state
     * changes.
     */
    private void syncViewerVip(JSONObject j) {
        if (j == null) return;
        boolean found = false;
        boolean active = viewerVip;
        JSONObject viewer = j.optJSONObject("viewer");
        // optBoolean falls back to the current value, so a key holding a non-boolean leaves the
        // state as it was while still counting as found.
        if (viewer != null && viewer.has("is_vip")) { active = viewer.optBoolean("is_vip", active); found = true; }
        JSONObject me = j.optJSONObject("me");
        if (me != null && me.has("is_vip")) { active = me.optBoolean("is_vip", active); found = true; }
        JSONObject features = j.optJSONObject("features");
        if (features != null) {
            if (features.has("is_vip")) { active = features.optBoolean("is_vip", active); found = true; }
            if (features.has("vip_active")) { active = features.optBoolean("vip_active", active); found = true; }
        }
        JSONObject vip = j.optJSONObject("vip");
        if (vip != null && vip.has("active")) { active = vip.optBoolean("active", active); found = true; }
        if (found) { viewerVip = active; VipState.set(this, api.tokens().userId(), active); }
    }

    /**
     * The chat opens only through an existing match. The request asks for up to 100 matches, and
     * each entry whose profile id equals userId yields the conversation id passed to ChatActivity.
     * If there is no such entry, the user is told a mutual like is required.
     */
    private void openConversation() {
        api.get("matches/index.php?limit=100", true, new ApiClient.Callback() {
            public void onError(ApiException e) { Ui.errorDialog(ProfileActivity.this, "Чат", e); }
            public void onSuccess(JSONObject j) {
                JSONArray a = j.optJSONArray("items");
                if (a!=null) for (int i=0;i<a.length();i++) { JSONObject x=a.optJSONObject(i); JSONObject p=x==null?null:x.optJSONObject("profile"); if (p!=null && p.optInt("id")==userId) { startActivity(new Intent(ProfileActivity.this, ChatActivity.class).putExtra("conversation_id", x.optInt("conversation_id")).putExtra("partner_id", userId).putExtra("partner_name", p.optString("name"))); return; } }
                Ui.toast(ProfileActivity.this, "Написать можно после взаимного лайка.");
            }
        });
    }
    /**
     * Index 0 blocks the user; any other index opens the report flow.
     */
    private void moreMenu(){ new AlertDialog.Builder(this).setTitle("Действия").setItems(new String[]{"🚫 Заблокировать","⚑ Пожаловаться"},(d,w)->{ if(w==0)block(); else report(); }).show(); }
    /**
     * Blocking asks for confirmation first and closes the profile screen once the server succeeds.
     * A JSONException while building the body is swallowed, and nothing is sent.
     */
    private void block(){ new AlertDialog.Builder(this).setTitle("Заблокировать пользователя?").setMessage("Лайки и активный матч будут прекращены.").setNegativeButton("Отмена",null).setPositiveButton("Заблокировать",(d,w)->{ try{ api.post("blocks/index.php", new JSONObject().put("target_id", userId), true, new ApiClient.Callback(){ public void onError(ApiException e){Ui.errorDialog(ProfileActivity.this,"Блокировка",e);} public void onSuccess(JSONObject j){Ui.toast(ProfileActivity.this,"Пользователь заблокирован");finish();}});}catch(Exception ignored){} }).show(); }
    /**
     * Reporting takes two steps: choose a reason, then optionally add details. The reason text
     * itself is sent, the details are trimmed and may be empty, and w comes from the first
     * dialog's choice.
     */
    private void report(){ final String[] reasons={"Спам или реклама","Мошенничество","Оскорбления или травля","Неприемлемый сексуальный контент","Безопасность детей / несовершеннолетних","Запрещённый или опасный контент","Другое"}; new AlertDialog.Builder(this).setTitle("Причина жалобы").setItems(reasons,(d,w)->{ EditText details=Ui.input(this,"Подробности (необязательно)"); details.setSingleLine(false); details.setMinLines(3); new AlertDialog.Builder(this).setTitle(reasons[w]).setView(details).setNegativeButton("Отмена",null).setPositiveButton("Отправить",(dd,ww)->{ try{api.post("reports/create.php", new JSONObject().put("user_id",userId).put("reason",reasons[w]).put("details",details.getText().toString().trim()), true, new ApiClient.Callback(){public void onError(ApiException e){Ui.errorDialog(ProfileActivity.this,"Жалоба",e);} public void onSuccess(JSONObject j){Ui.toast(ProfileActivity.this,"Жалоба отправлена");}});}catch(Exception ignored){} }).show(); }).show(); }
    /**
     * The inventory is filtered to gifts with a positive qty. items and labels are filled in step,
     * so dialog index w maps straight to items.get(w). An empty inventory and one where every qty
     * is zero get different toasts.
     */
    private void sendGift(){ api.get("gifts/index.php", true, new ApiClient.Callback(){ public void onError(ApiException e){Ui.errorDialog(ProfileActivity.this,"Подарки",e);} public void onSuccess(JSONObject j){ JSONArray inv=j.optJSONArray("inventory"); if(inv==null||inv.length()==0){Ui.toast(ProfileActivity.this,"В инвентаре нет подарков. Сначала купи подарок в разделе «Подарки».");return;} List<JSONObject> items=new ArrayList<>(); List<String> labels=new ArrayList<>(); for(int i=0;i<inv.length();i++){ JSONObject g=inv.optJSONObject(i); if(g!=null&&g.optInt("qty")>0){items.add(g);labels.add(g.optString("emoji")+" "+g.optString("name")+" ×"+g.optInt("qty"));}} if(items.isEmpty()){Ui.toast(ProfileActivity.this,"Нет доступных подарков.");return;} new AlertDialog.Builder(ProfileActivity.this).setTitle("Выбери подарок").setItems(labels.toArray(new String[0]),(d,w)->giftMessage(items.get(w))).show(); }}); }
    /**
     * Sends the chosen gift's gift_id and the trimmed message, which may be empty, to the profile
     * owner. The local gift list is not refreshed afterwards.
     */
    private void giftMessage(JSONObject g){ EditText msg=Ui.input(this,"Сообщение к подарку"); new AlertDialog.Builder(this).setTitle(g.optString("emoji")+" "+g.optString("name")).setView(msg).setNegativeButton("Отмена",null).setPositiveButton("Отправить",(d,w)->{ try{api.post("gifts/send.php", new JSONObject().put("recipient_id",userId).put("gift_id",g.optInt("gift_id")).put("message",msg.getText().toString().trim()), true, new ApiClient.Callback(){public void onError(ApiException e){Ui.errorDialog(ProfileActivity.this,"Подарок",e);} public void onSuccess(JSONObject j){Ui.toast(ProfileActivity.this,"🎁 Подарок отправлен");}});}catch(Exception ignored){} }).show(); }
}
