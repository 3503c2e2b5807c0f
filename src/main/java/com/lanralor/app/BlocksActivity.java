/*
 * Screen that lists blocked users fetched from blocks/index.php, each on a card with an unblock
 * button. load() first shows a loading line, then replaces the list's contents with cards, an
 * empty-list message or an error view with a retry button. Unblocking asks for confirmation, sends
 * a DELETE with the user's id, and on success reloads the whole list.
 */
package com.lanralor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlocksActivity extends Activity {
    private ApiClient api; private LinearLayout list;
    /**
     * build() must run before load(), because load() writes into the list view that build()
     * creates.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); api = LoveSpaceApp.get().api(); build(); load(); }

    private void build(){
        Ui.applySystemBars(this);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this,10), Ui.dp(this,8), Ui.dp(this,10), Ui.dp(this,8)); top.setBackgroundColor(Ui.CARD);
        // The back button only finishes this activity.
        Button back=Ui.button(this, "‹", false); top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,58), ViewGroup.LayoutParams.WRAP_CONTENT)); top.addView(Ui.text(this, "Заблокированные", 20, Ui.TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); back.setOnClickListener(v->finish());
        root.addView(top);
        ScrollView sv=new ScrollView(this); list=Ui.column(this,14); sv.addView(list); root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root);
    }
    /**
     * Each response clears the list first so the loading line goes away; a missing or empty items
     * array shows the empty-list message instead of cards.
     */
    private void load(){ list.removeAllViews(); list.addView(Ui.muted(this, "Загружаем список…")); api.get("blocks/index.php", true, new ApiClient.Callback(){ public void onSuccess(JSONObject json){ list.removeAllViews(); JSONArray a=json.optJSONArray("items"); if(a==null||a.length()==0){ list.addView(Ui.muted(BlocksActivity.this, "Заблокированных пользователей нет.")); return; } for(int i=0;i<a.length(); i++) addItem(a.optJSONObject(i)); } public void onError(ApiException e){ showError(e); } }); }
    /**
     * Entries that are null or lack a profile object are skipped silently; the age is appended
     * only when it is positive, and the unblock button carries the profile's id.
     */
    private void addItem(JSONObject it){ if(it==null) return; JSONObject p=it.optJSONObject("profile"); if(p==null) return; LinearLayout card=Ui.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL); ImageView av=new ImageView(this); av.setScaleType(ImageView.ScaleType.CENTER_CROP); av.setBackground(Ui.round(Color.rgb(244,236,242),18,0,0)); card.addView(av, new LinearLayout.LayoutParams(Ui.dp(this,68), Ui.dp(this,68))); ImageLoader.load(av, p.optString("avatar_url"), false); LinearLayout info=Ui.column(this,0); info.addView(Ui.text(this, p.optString("name")+(p.optInt("age")>0?", "+p.optInt("age"):""), 16, Ui.TEXT, true)); info.addView(Ui.muted(this, "@"+p.optString("username")+" • "+p.optString("city"))); info.addView(Ui.muted(this, "Заблокирован: "+it.optString("blocked_at"))); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1); ip.setMargins(Ui.dp(this,10),0,Ui.dp(this,8),0); card.addView(info, ip); Button un=Ui.button(this, "Разблокировать", false); card.addView(un, new LinearLayout.LayoutParams(Ui.dp(this,135), ViewGroup.LayoutParams.WRAP_CONTENT)); un.setOnClickListener(v-> confirmUnblock(p.optInt("id"))); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); cp.setMargins(0,0,0,Ui.dp(this,9)); list.addView(card,cp); }
    /**
     * If building the JSON body throws, the exception is ignored and no request is sent; a
     * successful unblock reloads the full list rather than removing one card.
     */
    private void confirmUnblock(int id){ new AlertDialog.Builder(this).setTitle("Разблокировать пользователя?").setNegativeButton("Отмена", null).setPositiveButton("Разблокировать", (d,w)->{ try{ api.delete("blocks/index.php",new JSONObject().put("target_id",id), true, new ApiClient.Callback(){ public void onSuccess(JSONObject json){ Ui.toast(BlocksActivity.this,"Пользователь разблокирован"); load(); } public void onError(ApiException e){ Ui.errorDialog(BlocksActivity.this,"Блокировка",e); } }); }catch(Exception ignored){} }).show(); }
    /**
     * Replaces the list's contents with the error message and a retry button that runs load()
     * again.
     */
    private void showError(ApiException e){ list.removeAllViews(); list.addView(Ui.title(this, "Не удалось загрузить список")); list.addView(Ui.gap(this,6)); list.addView(Ui.muted(this,e.getMessage())); Button r=Ui.button(this,"Повторить",true); list.addView(Ui.gap(this,12)); list.addView(r); r.setOnClickListener(v->load()); }
}
