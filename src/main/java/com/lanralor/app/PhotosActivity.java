/*
 * Shows the signed-in user's photos with their moderation state, lets the user add one through the
 * system document picker, and deletes one after a confirmation dialog. onCreate builds the fixed
 * layout once, then load fetches me/photos.php and rebuilds the scrolling list. The same endpoint
 * takes the multipart upload and the JSON delete. After a successful upload or delete the activity
 * sets RESULT_OK and calls load again, so the list and the upload button's enabled state are
 * refreshed from the server response.
 */
package com.lanralor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosActivity extends Activity {
    /**
     * Request code that onActivityResult checks; results for any other request code are ignored.
     */
    private static final int PICK_PHOTO = 301;
    private ApiClient api;
    private LinearLayout list;
    private Button upload;

    /**
     * api must be set and build must run before load, because load calls api and writes into the
     * list and upload fields that build creates.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); api=LoveSpaceApp.get().api(); build(); load(); }
    private void build() {
        Ui.applySystemBars(this);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this,10), Ui.dp(this,8), Ui.dp(this,10), Ui.dp(this,8)); top.setBackgroundColor(Ui.CARD);
        Button back=Ui.button(this,"‹",false); top.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,58),-2)); top.addView(Ui.text(this,"Мои фотографии",20,Ui.TEXT,true),new LinearLayout.LayoutParams(0,-2,1)); back.setOnClickListener(v->finish()); root.addView(top);
        // Zero height with weight 1 makes the scroll area fill the space between the top bar and
        // the upload bar, so the upload button stays on screen however long the list grows.
        ScrollView scroll=new ScrollView(this); list=Ui.column(this,14); scroll.addView(list); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // The click does not open the picker directly: it shows ContentSafetyNotice.showMedia and
        // passes pickPhoto as the action for that notice to run.
        upload=Ui.button(this,"＋ Добавить фото",true); LinearLayout bar=Ui.column(this,10); bar.setBackgroundColor(Ui.CARD); bar.addView(upload); upload.setOnClickListener(v->ContentSafetyNotice.showMedia(this,this::pickPhoto)); root.addView(bar); setContentView(root);
    }
    /**
     * Each call clears the list first, so repeated loads after an upload, a delete or a retry
     * replace the cards instead of stacking them.
     */
    private void load() { list.removeAllViews(); list.addView(Ui.muted(this,"Загружаем фотографии…"));
        // optInt gives 0 for a missing used or limit, so a response without limit disables upload
        // (0 < 0 is false); with used 3 and limit 5 the button is enabled, with 5 and 5 it is
        // disabled. A missing or empty photos array shows the empty-state text.
        api.get("me/photos.php",true,new ApiClient.Callback(){ @Override public void onSuccess(JSONObject json){ list.removeAllViews(); int used=json.optInt("used"), limit=json.optInt("limit"); list.addView(Ui.text(PhotosActivity.this,"Использовано "+used+" из "+limit,16,Ui.TEXT,true)); list.addView(Ui.gap(PhotosActivity.this,10)); upload.setEnabled(used<limit); JSONArray arr=json.optJSONArray("photos"); if(arr==null||arr.length()==0) list.addView(Ui.muted(PhotosActivity.this,"Фотографий пока нет. Добавь первую — после модерации она появится в анкете.")); else for(int i=0;i<arr.length();i++) addPhoto(arr.optJSONObject(i)); }@Override public void onError(ApiException e){ showError(e);} });
    }
    /**
     * Null array entries are skipped. A missing moderation_status counts as pending, and any value
     * other than approved or rejected is labelled as under moderation. The delete button captures
     * optInt("id"), which is 0 when the field is absent. The bottom margin spaces the cards 10dp
     * apart.
     */
    private void addPhoto(JSONObject p) { if(p==null)return; LinearLayout card=Ui.card(this); ImageView iv=new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setBackgroundColor(Color.rgb(245,237,243)); card.addView(iv,new LinearLayout.LayoutParams(-1,Ui.dp(this,360))); ImageLoader.load(iv,p.optString("url"),false); card.addView(Ui.gap(this,9)); String st=p.optString("moderation_status","pending"); String label; if("approved".equals(st)) label="✅ Одобрено"; else if("rejected".equals(st)) label="⛔ Отклонено"; else label="⏳ На модерации"; if(p.optBoolean("is_primary")) label+=" • главное фото"; card.addView(Ui.muted(this,label)); card.addView(Ui.gap(this,7)); Button del=Ui.button(this,"Удалить фото",false); card.addView(del); del.setOnClickListener(v->confirmDelete(p.optInt("id"))); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,Ui.dp(this,10)); list.addView(card,lp); }
    /**
     * The picker accepts only openable image documents. A result is used only for PICK_PHOTO with
     * RESULT_OK and a non-null Uri. A failure to take persistable read permission is ignored and
     * the upload still goes ahead. After a successful upload the button stays disabled until load
     * re-enables it from used < limit; after an error it is re-enabled at once. In the delete
     * dialog, if building the JSON body throws, the exception is swallowed and no request is sent.
     */
    private void pickPhoto(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("image/*");startActivityForResult(i,PICK_PHOTO);}    @Override protected void onActivityResult(int req,int res,Intent data){super.onActivityResult(req,res,data); if(req!=PICK_PHOTO||res!=RESULT_OK||data==null||data.getData()==null)return; Uri uri=data.getData(); try{getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){} upload.setEnabled(false); upload.setText("Загружаем…"); api.postMultipart("me/photos.php",new LinkedHashMap<>(),"photo",uri,true,new ApiClient.Callback(){@Override public void onSuccess(JSONObject json){upload.setText("＋ Добавить фото"); setResult(RESULT_OK); Ui.toast(PhotosActivity.this,"Фото загружено и отправлено на модерацию."); load();}@Override public void onError(ApiException e){upload.setEnabled(true); upload.setText("＋ Добавить фото"); Ui.errorDialog(PhotosActivity.this,"Загрузка фото",e);} }); }    private void confirmDelete(int id){new AlertDialog.Builder(this).setTitle("Удалить фотографию?").setMessage("Фотография будет удалена из профиля.").setNegativeButton("Отмена",null).setPositiveButton("Удалить",(d,w)->{try{api.delete("me/photos.php",new JSONObject().put("id",id),true,new ApiClient.Callback(){@Override public void onSuccess(JSONObject json){setResult(RESULT_OK); Ui.toast(PhotosActivity.this,"Фото удалено"); load();}@Override public void onError(ApiException e){Ui.errorDialog(PhotosActivity.this,"Удаление",e);} });}catch(Exception ignored){} }).show(); }
    /**
     * The retry button calls load, which first replaces this error view with the loading line.
     */
    private void showError(ApiException e){list.removeAllViews(); list.addView(Ui.title(this,"Не удалось загрузить фотографии")); list.addView(Ui.gap(this,6)); list.addView(Ui.muted(this,e.getMessage())); Button retry=Ui.button(this,"Повторить",true); list.addView(Ui.gap(this,12)); list.addView(retry); retry.setOnClickListener(v->load());}
}
