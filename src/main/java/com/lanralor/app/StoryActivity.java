/*
 * Shows one story full screen from the JSON passed in the launching intent. It plays a video with
 * playback controls and the stored access token as a header, or shows a fitted image, with an
 * owner header on top and the caption, view count and actions at the bottom. onCreate parses and
 * checks the story, builds the views, then reports the view to the server. Viewers of someone
 * else's story get reaction buttons and a menu to open the owner's profile, block them or report
 * them, while the owner gets a delete button. A successful block or delete sets RESULT_OK before
 * closing, so the caller can tell the story list changed.
 */
package com.lanralor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StoryActivity extends Activity {
    private ApiClient api;
    private JSONObject story;
    private FrameLayout root;
    /**
     * Set once in onCreate and always at least 1 after that, because smaller values close the
     * screen. It is sent in every server call and in report details.
     */
    private int storyId;

    /**
     * A missing or malformed "story_json" extra makes the JSONObject constructor throw. A story
     * without a positive id is also rejected, since optInt gives 0 when the key is absent. Both
     * cases close the screen before any view is built, and markViewed runs only once the layout
     * exists.
     */
    @Override protected void onCreate(Bundle state){ super.onCreate(state); api = LoveSpaceApp.get().api(); try { story = new JSONObject(getIntent().getStringExtra("story_json")); } catch(Exception expected){ finish(); return; } storyId = story.optInt("id"); if(storyId < 1){ finish(); return; } build(); markViewed(); }

    private void build(){
        getWindow().setStatusBarColor(Color.BLACK); getWindow().setNavigationBarColor(Color.BLACK);
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        String url = story.optString("media_url");
        // Any media_type other than exactly "video", including an absent one, takes the image
        // branch.
        if("video".equals(story.optString("media_type"))){
            // The -1 values are MATCH_PARENT, so the media fills the root behind the overlays that
            // are added later.
            VideoView video = new VideoView(this); video.setBackgroundColor(Color.BLACK); root.addView(video, new FrameLayout.LayoutParams(-1,-1));
            MediaController controller = new MediaController(this); controller.setAnchorView(video); video.setMediaController(controller);
            // The media endpoint requires the same bearer token as the API
            Map<String,String> headers = new HashMap<>(); String token = api.tokens().access(); if(!token.isEmpty()) headers.put("Authorization","Bearer " + token);
            // The error listener returns true, which marks the error as handled, so VideoView
            // shows no dialog of its own and only the toast appears.
            try { video.setVideoURI(Uri.parse(url), headers); video.setOnPreparedListener(mp -> { mp.setLooping(false); video.start(); }); video.setOnErrorListener((mp,what,extra) -> { Ui.toast(this,"Не удалось воспроизвести видео."); return true; }); }
            catch(Exception e){ Ui.toast(this,"Не удалось открыть видео."); }
        } else { ImageView image=new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(Color.BLACK); root.addView(image, new FrameLayout.LayoutParams(-1,-1)); ImageLoader.loadFit(image, url, true); }

        // Chooses between the owner layout, which has a delete button, and the viewer layout,
        // which has reactions and the actions menu. The test compares the story's user_id with the
        // id saved in TokenStore.
        boolean mine = story.optInt("user_id") == api.tokens().userId();
        JSONObject owner = story.optJSONObject("owner");
        // This id can differ from the user_id used for mine, because it prefers the embedded
        // owner's id.
        int ownerId = storyOwnerId();
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,12)); top.setBackground(Ui.verticalGradient(Color.argb(205,0,0,0),0,0));
        Button close = Ui.button(this,"‹",false); close.setMinWidth(0); close.setTextColor(Color.WHITE); close.setBackground(Ui.round(Color.argb(70,255,255,255),999,Color.argb(90,255,255,255),1)); close.setPadding(0,0,0,0); top.addView(close, new LinearLayout.LayoutParams(Ui.dp(this,46),Ui.dp(this,44)));
        // Width 0 with weight 1 makes the name and date column take all the width left between the
        // close button and the badge or menu.
        LinearLayout ownerBox = Ui.column(this,0); ownerBox.addView(Ui.text(this, owner == null ? "История" : owner.optString("name","История"), 17, Color.WHITE, true)); ownerBox.addView(Ui.text(this, story.optString("created_at"), 11, Color.rgb(220,214,224), false)); LinearLayout.LayoutParams op=new LinearLayout.LayoutParams(0,-2,1); op.setMargins(Ui.dp(this,10),0,0,0); top.addView(ownerBox,op);
        if(owner != null && owner.optBoolean("is_vip")) top.addView(Ui.badge(this,"👑 VIP",Color.argb(185,62,48,18),Color.rgb(255,225,137)));
        // The menu appears only for other people's stories that have a usable owner id.
        // showStoryActions checks this again before opening.
        if(!mine && ownerId > 0){
            TextView menu=Ui.text(this,"•••",19,Color.WHITE,true); menu.setGravity(Gravity.CENTER); menu.setBackground(Ui.round(Color.argb(70,255,255,255),999,Color.argb(90,255,255,255),1)); menu.setClickable(true); menu.setFocusable(true); menu.setPadding(0,0,0,0); Ui.pressEffect(menu); LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,44)); mlp.setMargins(Ui.dp(this,7),0,0,0); top.addView(menu,mlp); menu.setOnClickListener(v -> showStoryActions());
        }
        // Closing through this button finishes without setting a result.
        root.addView(top, new FrameLayout.LayoutParams(-1,-2,Gravity.TOP)); close.setOnClickListener(v -> finish());

        // The view count comes from the JSON passed at launch, so this screen's own markViewed
        // call does not show in it.
        LinearLayout bottom = Ui.column(this,14); bottom.setBackground(Ui.verticalGradient(0,Color.argb(225,0,0,0),0)); String caption = story.optString("caption"); if(!caption.isEmpty()) bottom.addView(Ui.text(this,caption,16,Color.WHITE,false)); bottom.addView(Ui.gap(this,7)); bottom.addView(Ui.text(this,"👁 " + story.optInt("views") + " просмотров",12,Color.rgb(213,205,218),false)); bottom.addView(Ui.gap(this,12));
        if(mine){ Button delete=Ui.dangerButton(this,"Удалить историю"); bottom.addView(delete,new LinearLayout.LayoutParams(-1,Ui.dp(this,48))); delete.setOnClickListener(v -> confirmDelete()); }
        else {
            TextView emotionsLabel=Ui.text(this,"Отправить реакцию",12,Color.rgb(225,219,230),true); bottom.addView(emotionsLabel); bottom.addView(Ui.gap(this,6));
            LinearLayout emotions=new LinearLayout(this); emotions.setOrientation(LinearLayout.HORIZONTAL); String[] values={"❤️","🔥","😍","😂","👏","😮"};
            // Each button gets weight 1 at width 0, so the six emojis share the row equally. Each
            // lambda captures its own emotion and button.
            for(String emotion:values){ Button button=Ui.button(this,emotion,false); button.setBackground(Ui.round(Color.argb(90,255,255,255),999,Color.argb(85,255,255,255),1)); button.setTextColor(Color.WHITE); button.setPadding(0,0,0,0); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,46),1); lp.setMargins(0,0,Ui.dp(this,5),0); emotions.addView(button,lp); button.setOnClickListener(v -> react(emotion,button)); }
            bottom.addView(emotions);
        }
        root.addView(bottom,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM)); setContentView(root);
    }

    // Prefers the embedded owner's id and falls back to the story's user_id
    private int storyOwnerId(){ JSONObject owner = story == null ? null : story.optJSONObject("owner"); int id = owner == null ? 0 : owner.optInt("id"); return id < 1 && story != null ? story.optInt("user_id") : id; }
    /**
     * The items map by index: 0 opens the profile, 1 asks to block, and any other index starts a
     * report. The own-story check is repeated here as well.
     */
    private void showStoryActions(){ int ownerId=storyOwnerId(); if(ownerId < 1 || ownerId == api.tokens().userId()) return; new AlertDialog.Builder(this).setTitle("История").setItems(new String[]{"👤 Профиль пользователя","🚫 Заблокировать","⚑ Пожаловаться"},(d,which)->{ if(which==0) startActivity(new Intent(this,ProfileActivity.class).putExtra("user_id",ownerId)); else if(which==1) blockStoryOwner(ownerId); else reportStoryOwner(ownerId); }).show(); }
    /**
     * Only a successful block sets RESULT_OK and closes the story. A failure shows an error dialog
     * and leaves the screen open.
     */
    private void blockStoryOwner(int ownerId){ new AlertDialog.Builder(this).setTitle("Заблокировать пользователя?").setMessage("Вы больше не будете видеть его профиль и контент.").setNegativeButton("Отмена",null).setPositiveButton("Заблокировать",(d,w)->{ try{ api.post("blocks/index.php", new JSONObject().put("target_id",ownerId),true,new ApiClient.Callback(){ @Override public void onSuccess(JSONObject json){ Ui.toast(StoryActivity.this,"Пользователь заблокирован"); setResult(RESULT_OK); finish(); } @Override public void onError(ApiException e){ Ui.errorDialog(StoryActivity.this,"Блокировка",e);} }); }catch(Exception ignored){} }).show(); }
    /**
     * Picking a reason opens a second dialog for optional details, and the story id is added in
     * front of them. For story 42 with the text "spam link", details become "История #42. spam
     * link". With empty text they become just "История #42".
     */
    private void reportStoryOwner(int ownerId){ String[] reasons={"Спам или реклама","Мошенничество","Оскорбления или травля","Неприемлемый сексуальный контент","Безопасность детей / несовершеннолетних","Запрещённый или опасный контент","Другое"}; new AlertDialog.Builder(this).setTitle("Причина жалобы").setItems(reasons,(pick,which)->{ EditText details=Ui.input(this,"Подробности (необязательно)"); details.setSingleLine(false); details.setMinLines(3); new AlertDialog.Builder(this).setTitle(reasons[which]).setView(details).setNegativeButton("Отмена",null).setPositiveButton("Отправить",(d,w)->{ String extra=details.getText().toString().trim(); String fullDetails="История #" + storyId + (extra.isEmpty() ? "" : ". " + extra); try{ api.post("reports/create.php", new JSONObject().put("user_id",ownerId).put("reason",reasons[which]).put("details",fullDetails),true,new ApiClient.Callback(){ @Override public void onSuccess(JSONObject json){ Ui.toast(StoryActivity.this,"Жалоба отправлена"); } @Override public void onError(ApiException e){ Ui.errorDialog(StoryActivity.this,"Жалоба",e);} }); }catch(Exception ignored){} }).show(); }).show(); }

    /**
     * Fire and forget: both callbacks are empty, so a failed view report never affects what the
     * viewer sees.
     */
    private void markViewed(){ try { api.post("stories/view.php", new JSONObject().put("story_id", storyId), true, new ApiClient.Callback(){ @Override public void onSuccess(JSONObject json){} @Override public void onError(ApiException e){} }); } catch(Exception ignored){} }

    private void react(String reaction, View source){
        // The pulse starts at once, before the server answers. It grows to 1.14 over 110 ms, then
        // returns to 1 over 150 ms. cancel() stops any pulse still running from an earlier tap.
        source.animate().cancel(); source.animate().scaleX(1.14f).scaleY(1.14f).setDuration(110).withEndAction(() -> source.animate().scaleX(1f).scaleY(1f).setDuration(150).start()).start();
        // A null "selected" in the response means the reaction was toggled off
        try{ api.post("stories/react.php", new JSONObject().put("story_id",storyId).put("reaction",reaction), true, new ApiClient.Callback(){ @Override public void onSuccess(JSONObject json){ if(!json.isNull("selected")) animateReaction(reaction, source); Ui.toast(StoryActivity.this, json.isNull("selected") ? "Реакция убрана" : reaction + " Отправлено"); }@Override public void onError(ApiException e){Ui.errorDialog(StoryActivity.this,"Реакция",e);} }); }catch(Exception ignored){}
    }

    /**
     * Overlays a large emoji and three small hearts on root. Each view removes itself when its
     * last animation ends, and the parent check skips removal if the view is already gone.
     */
    private void animateReaction(String emotion, View source){
        if(root == null) return;
        TextView big=Ui.text(this,emotion,58,Color.WHITE,true); big.setGravity(Gravity.CENTER); big.setAlpha(0f); big.setScaleX(.35f); big.setScaleY(.35f); FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(Ui.dp(this,112),Ui.dp(this,112),Gravity.CENTER); root.addView(big,bp);
        // Two stages: over 220 ms the emoji fades in, grows to 1.18 and rises 26 dp. Then over 430
        // ms it fades out at 1.42 while rising to 110 dp.
        big.animate().alpha(1f).scaleX(1.18f).scaleY(1.18f).translationY(-Ui.dp(this,26)).setDuration(220).withEndAction(() -> big.animate().alpha(0f).scaleX(1.42f).scaleY(1.42f).translationY(-Ui.dp(this,110)).setDuration(430).withEndAction(() -> { if(big.getParent()==root) root.removeView(big); }).start()).start();
        String[] small={"♡","♥","♡"}; int[] dx={-56,0,56};
        // The hearts start 55 ms apart (0, 55 and 110 ms) and sit at horizontal offsets of -56, 0
        // and 56 dp. They rise to 70, 80 and 90 dp, and the middle one is pink.
        for(int i=0;i<small.length;i++){ TextView heart=Ui.text(this,small[i],22,i==1?Ui.PINK:Color.rgb(205,170,255),true); heart.setGravity(Gravity.CENTER); heart.setAlpha(0f); heart.setScaleX(.55f); heart.setScaleY(.55f); FrameLayout.LayoutParams hp=new FrameLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,44),Gravity.CENTER); root.addView(heart,hp); heart.setTranslationX(Ui.dp(this,dx[i])); heart.setTranslationY(Ui.dp(this,18)); int delay=i*55; heart.animate().alpha(.95f).scaleX(1f).scaleY(1f).translationY(-Ui.dp(this,70+i*10)).setStartDelay(delay).setDuration(430).withEndAction(() -> heart.animate().alpha(0f).translationYBy(-Ui.dp(this,34)).setDuration(250).withEndAction(() -> { if(heart.getParent()==root) root.removeView(heart); }).start()).start(); }
    }

    /**
     * Deletion goes through api.delete. Only success sets RESULT_OK and closes the screen, and an
     * error shows a dialog.
     */
    private void confirmDelete(){ new AlertDialog.Builder(this).setTitle("Удалить историю?").setMessage("Она исчезнет сразу.").setNegativeButton("Отмена",null).setPositiveButton("Удалить",(d,w)->{ try{ api.delete("stories/delete.php", new JSONObject().put("story_id",storyId),true,new ApiClient.Callback(){ @Override public void onSuccess(JSONObject json){ setResult(RESULT_OK); finish(); } @Override public void onError(ApiException e){ Ui.errorDialog(StoryActivity.this,"История",e);} }); }catch(Exception ignored){} }).show(); }
}
