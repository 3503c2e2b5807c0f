/*
 * Shows one conversation as a scrolling list of message bubbles, with a partner header, a
 * stealth-read bar for VIP users and a composer, and talks to the chat endpoints through the
 * shared ApiClient. loadMessages is the hub. It rebuilds the whole list from the server reply,
 * refreshes partner data and feature flags, queues the message images, marks the conversation read
 * and restarts the incoming-call check. Sending, photo upload, reactions, deletion and turning
 * stealth off each end by calling it again. Two main-thread handlers poll: one reloads messages
 * every 15 seconds and one checks for ringing calls every 3.5 seconds, and both run only between
 * onResume and onPause, gated by the active flag.
 */
package com.lanralor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends Activity {
    /**
     * Request code for the image picker; onActivityResult acts only on results carrying this
     * value.
     */
    private static final int PICK_CHAT_PHOTO = 501;
    /**
     * Matches http or https links up to the first whitespace, angle bracket or parenthesis, so a
     * closing ")" is never part of a match; trimUrl removes other trailing punctuation afterwards.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s<>()]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern YT_WATCH = Pattern.compile("(?:youtube\\.com/(?:watch\\?[^\\s]*v=|shorts/|live/)|youtu\\.be/)([A-Za-z0-9_-]{6,20})", Pattern.CASE_INSENSITIVE);

    /**
     * conversationId comes only from the intent and must be at least 1. matchId and partnerId
     * start from the intent, and each successful load overwrites them with the server's values
     * when present. incomingCallShown holds the id of the last call dialog shown, so the same
     * ringing call is offered once.
     */
    private ApiClient api; private int conversationId, partnerId, matchId, incomingCallShown; private String partnerName, partnerAvatarUrl; private LinearLayout messages,stealthBar; private ScrollView scroll;
    private Button photoButton, stealthButton, audioCallButton, videoCallButton;
    /**
     * active is true only between onResume and onPause. Both poll runnables and the call-poll
     * restart in loadMessages check it. meVip and stealthEnabled mirror the last chat_features
     * reply.
     */
    private EditText input; private TextView partnerTitle, partnerSubtitle, partnerAvatarFallback; private ImageView partnerAvatar; private boolean active, meVip, stealthEnabled;
    /**
     * Filled by addMessage during a rebuild and drained by loadChatPhotosNewestFirst. It is
     * cleared at the start of each successful load so that views from the previous list are not
     * loaded.
     */
    private final ArrayList<ChatImageRequest> pendingChatImages = new ArrayList<>();
    /**
     * Both handlers post to the main looper, so the runnables can touch views directly. Keeping
     * them separate lets each schedule be cancelled with removeCallbacks without affecting the
     * other.
     */
    private final Handler pollHandler=new Handler(Looper.getMainLooper()), callHandler=new Handler(Looper.getMainLooper());

    /**
     * A missing or non-positive conversation id closes the screen before any UI is built.
     * Otherwise the first load shows the loading placeholder, because loading is true.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); api=LoveSpaceApp.get().api();
        conversationId=getIntent().getIntExtra("conversation_id",0); partnerId=getIntent().getIntExtra("partner_id",0); partnerName=getIntent().getStringExtra("partner_name"); partnerAvatarUrl=getIntent().getStringExtra("partner_avatar"); matchId=getIntent().getIntExtra("match_id",0);
        if(conversationId<1){finish();return;} buildUi(); loadMessages(true);
    }

    private void buildUi(){
        Ui.applySystemBars(this);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);

        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this,10),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8)); top.setBackgroundColor(Ui.CARD); top.setElevation(Ui.dp(this,2));
        // Narrow back button: the zero min width and padding let the single glyph fit the fixed
        // 48×44dp box.
        Button back=Ui.softButton(this,"‹"); back.setMinWidth(0); back.setPadding(0,0,0,0); top.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,44)));

        FrameLayout avatarWrap=new FrameLayout(this);
        partnerAvatar=new ImageView(this); partnerAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP); partnerAvatar.setBackground(Ui.gradient(Ui.PINK,Ui.PURPLE,999));
        avatarWrap.addView(partnerAvatar,new FrameLayout.LayoutParams(-1,-1));
        partnerAvatarFallback=Ui.text(this,initials(partnerName),16,Color.WHITE,true); partnerAvatarFallback.setGravity(Gravity.CENTER); avatarWrap.addView(partnerAvatarFallback,new FrameLayout.LayoutParams(-1,-1));
        // With a loadable URL, the photo is requested and the initials overlay hidden. Otherwise
        // the image view is hidden and the initials letter, or the heart for an empty name, stays
        // visible.
        if(isHttpUrl(partnerAvatarUrl)){ImageLoader.loadOrHide(partnerAvatar,partnerAvatarUrl,false); partnerAvatarFallback.setVisibility(View.GONE);} else partnerAvatar.setVisibility(View.GONE);
        LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,44)); alp.setMargins(Ui.dp(this,7),0,Ui.dp(this,10),0); top.addView(avatarWrap,alp);
        // Weight 1 with zero width lets the title column take the space left between the avatar
        // and the fixed-size buttons.
        LinearLayout titleBox=Ui.column(this,0); partnerTitle=Ui.text(this,(partnerName==null||partnerName.isEmpty())?"Диалог":partnerName,18,Ui.TEXT,true); partnerSubtitle=Ui.text(this,"Личная переписка",11,Ui.MUTED,false); titleBox.addView(partnerTitle); titleBox.addView(Ui.gap(this,3)); titleBox.addView(partnerSubtitle); top.addView(titleBox,new LinearLayout.LayoutParams(0,-2,1));
        audioCallButton=miniTopButton("☎"); videoCallButton=miniTopButton("▣"); top.addView(audioCallButton,new LinearLayout.LayoutParams(Ui.dp(this,43),Ui.dp(this,43))); int buttonGap=Ui.dp(this,4); LinearLayout.LayoutParams vcp=new LinearLayout.LayoutParams(Ui.dp(this,43),Ui.dp(this,43)); vcp.setMargins(buttonGap,0,0,0); top.addView(videoCallButton,vcp);
        Button more=miniTopButton("⋯"); LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(Ui.dp(this,43),Ui.dp(this,43)); mlp.setMargins(buttonGap,0,0,0); top.addView(more,mlp); root.addView(top);

        back.setOnClickListener(v->finish());
        titleBox.setOnClickListener(v->{if(partnerId>0)startActivity(new Intent(this,ProfileActivity.class).putExtra("user_id",partnerId));});
        // Call buttons start hidden; applyChatFeatures shows each one only when the server reports
        // that call type as available.
        more.setOnClickListener(v->chatMenu()); audioCallButton.setVisibility(View.GONE); videoCallButton.setVisibility(View.GONE); audioCallButton.setOnClickListener(v->startCall("audio")); videoCallButton.setOnClickListener(v->startCall("video"));

        stealthBar=Ui.flatCard(this,9); stealthBar.setOrientation(LinearLayout.HORIZONTAL); stealthBar.setGravity(Gravity.CENTER_VERTICAL); stealthBar.setVisibility(View.GONE);
        // The whole bar stays hidden until a reply reports the user as VIP.
        LinearLayout stealthInfo=Ui.column(this,0); stealthInfo.addView(Ui.text(this,"VIP · Скрытое чтение",13,Ui.TEXT,true)); stealthInfo.addView(Ui.text(this,"Собеседник не увидит отметку о прочтении",11,Ui.MUTED,false)); stealthBar.addView(stealthInfo,new LinearLayout.LayoutParams(0,-2,1)); stealthButton=Ui.softButton(this,"Выключено"); stealthButton.setMinWidth(0); stealthButton.setPadding(Ui.dp(this,12),Ui.dp(this,7),Ui.dp(this,12),Ui.dp(this,7)); stealthBar.addView(stealthButton,new LinearLayout.LayoutParams(-2,Ui.dp(this,40))); stealthButton.setOnClickListener(v->toggleStealth()); LinearLayout.LayoutParams sbp=new LinearLayout.LayoutParams(-1,-2); sbp.setMargins(Ui.dp(this,10),Ui.dp(this,7),Ui.dp(this,10),0); root.addView(stealthBar,sbp);
        // Zero height with weight 1 makes the scroll area fill whatever the header, stealth bar
        // and composer leave. fillViewport lets the empty-chat placeholder centre in that space.
        scroll=new ScrollView(this); scroll.setFillViewport(true); messages=Ui.column(this,12); messages.setPadding(Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16)); scroll.addView(messages); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));

        LinearLayout composer=new LinearLayout(this); composer.setOrientation(LinearLayout.HORIZONTAL); composer.setGravity(Gravity.CENTER_VERTICAL); composer.setPadding(Ui.dp(this,9),Ui.dp(this,8),Ui.dp(this,9),Ui.dp(this,10)); composer.setBackgroundColor(Ui.CARD); composer.setElevation(Ui.dp(this,4));
        photoButton=Ui.softButton(this,"📷"); photoButton.setMinWidth(0); photoButton.setPadding(0,0,0,0); input=Ui.input(this,"Сообщение…"); input.setBackground(Ui.round(Ui.SURFACE,16,Ui.BORDER,1)); input.setSingleLine(false); input.setMaxLines(4); input.setImeOptions(EditorInfo.IME_ACTION_SEND); Button send=Ui.button(this,"➤",true); send.setMinWidth(0); send.setPadding(0,0,0,0); composer.addView(photoButton,new LinearLayout.LayoutParams(Ui.dp(this,52),Ui.dp(this,48))); LinearLayout.LayoutParams ilp=new LinearLayout.LayoutParams(0,-2,1); ilp.setMargins(Ui.dp(this,6),0,Ui.dp(this,6),0); composer.addView(input,ilp); composer.addView(send,new LinearLayout.LayoutParams(Ui.dp(this,54),Ui.dp(this,48))); root.addView(composer);
        // The keyboard's send action goes through the same sendMessage path as the button, so both
        // share the disable-while-sending behaviour.
        photoButton.setOnClickListener(v->pickPhoto()); send.setOnClickListener(v->sendMessage(send)); input.setOnEditorActionListener((v,id,e)->{if(id==EditorInfo.IME_ACTION_SEND){sendMessage(send);return true;}return false;}); setContentView(root);
    }

    /**
     * Top-bar buttons drop min width and padding so a single glyph fits a 43dp square.
     */
    private Button miniTopButton(String label){Button b=Ui.softButton(this,label);b.setMinWidth(0);b.setPadding(0,0,0,0);b.setTextSize(17);return b;}
    /**
     * First character of the trimmed name, upper-cased with the root locale; null or blank names
     * get the heart symbol instead.
     */
    private String initials(String value){return(value==null||value.trim().isEmpty())?"♥":value.trim().substring(0,1).toUpperCase(Locale.ROOT);}
    /**
     * With loading true, the list is replaced by a 250dp placeholder and errors are shown in the
     * list. Background reloads pass false and keep the current list on failure.
     */
    private void loadMessages(boolean loading){if(loading){messages.removeAllViews();messages.addView(Ui.loading(this,"Загружаем сообщения…"),new LinearLayout.LayoutParams(-1,Ui.dp(this,250)));}
        // On success the order matters. Ids and partner data are updated first, the list is
        // rebuilt, and images are then requested for the newly queued views. The scroll to the
        // bottom is posted so it runs after layout measures the new rows. A read mark is sent with
        // its result ignored. If the screen is active, the call check is rescheduled 1.2 seconds
        // out, which restarts it if it had stopped for lack of a match id.
        api.get("chat/messages.php?conversation_id="+conversationId+"&limit=100",true,new ApiClient.Callback(){public void onSuccess(JSONObject j){matchId=j.optInt("match_id",matchId);partnerId=j.optInt("partner_id",partnerId);JSONObject p=j.optJSONObject("partner");if(p!=null)applyPartner(p);applyChatFeatures(j.optJSONObject("chat_features"));JSONArray a=j.optJSONArray("items");pendingChatImages.clear();messages.removeAllViews();if(a==null||a.length()==0)messages.addView(emptyChat());else for(int i=0;i<a.length();i++)addMessage(a.optJSONObject(i));loadChatPhotosNewestFirst();scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));try{api.post("chat/read.php",new JSONObject().put("conversation_id",conversationId),true,new ApiClient.Callback(){public void onSuccess(JSONObject r){}public void onError(ApiException e){}});}catch(Exception ignored){}if(active){callHandler.removeCallbacks(callPoll);callHandler.postDelayed(callPoll,1200);}}
            public void onError(ApiException e){if(loading){messages.removeAllViews();messages.addView(Ui.muted(ChatActivity.this,"Ошибка: "+e.getMessage()));}}});}

    /**
     * Placeholder shown when the server returns no items or an empty array.
     */
    private View emptyChat(){LinearLayout e=Ui.column(this,18);e.setGravity(Gravity.CENTER);e.addView(Ui.text(this,"💜",36,Ui.PURPLE,true));e.addView(Ui.gap(this,8));TextView t=Ui.text(this,"Начни разговор",17,Ui.TEXT,true);t.setGravity(Gravity.CENTER);e.addView(t);TextView m=Ui.muted(this,"Сообщение, фото или приглашение в игру — хороший повод начать общение ✨");m.setGravity(Gravity.CENTER);e.addView(Ui.gap(this,5));e.addView(m);return e;}

    private void loadChatPhotosNewestFirst(){
        // Walks the queue from last to first, so the bottom bubbles, the ones visible after the
        // scroll to the end, get their load started first.
        for(int i=pendingChatImages.size()-1;i>=0;i--){
            ChatImageRequest request=pendingChatImages.get(i);
            ImageLoader.loadOrHide(request.view,request.url,true);
        }
    }

    /**
     * The name keeps its previous value if the server sends none, and the header title shows it.
     * The subtitle is "● online" in green when online, otherwise the city, otherwise the default
     * text.
     */
    private void applyPartner(JSONObject p){partnerName=p.optString("name",partnerName==null?"Диалог":partnerName);partnerTitle.setText(partnerName.isEmpty()?"Диалог":partnerName);partnerAvatarUrl=jsonString(p,"avatar_url");if(isHttpUrl(partnerAvatarUrl)){partnerAvatar.setVisibility(View.VISIBLE);if(partnerAvatarFallback!=null)partnerAvatarFallback.setVisibility(View.GONE);ImageLoader.loadOrHide(partnerAvatar,partnerAvatarUrl,false);}else{partnerAvatar.setVisibility(View.GONE);if(partnerAvatarFallback!=null){partnerAvatarFallback.setText(initials(partnerName));partnerAvatarFallback.setVisibility(View.VISIBLE);}}String sub=p.optBoolean("online")?"● online":(p.optString("city").isEmpty()?"Личная переписка":p.optString("city"));partnerSubtitle.setText(sub);partnerSubtitle.setTextColor(p.optBoolean("online")?Ui.GREEN:Ui.MUTED);}

    /**
     * A null object leaves the current flags and visibility untouched. The stealth bar follows
     * is_vip, and each call button follows its own flag.
     */
    private void applyChatFeatures(JSONObject f){if(f==null)return;meVip=f.optBoolean("is_vip");stealthEnabled=f.optBoolean("stealth_read");stealthBar.setVisibility(meVip?View.VISIBLE:View.GONE);updateStealthButton();audioCallButton.setVisibility(f.optBoolean("audio_call")?View.VISIBLE:View.GONE);videoCallButton.setVisibility(f.optBoolean("video_call")?View.VISIBLE:View.GONE);}
    /**
     * The null check lets the label be refreshed even when the button has not been created.
     */
    private void updateStealthButton(){if(stealthButton==null)return;stealthButton.setText(stealthEnabled?"👁 Включено":"○ Выключено");stealthButton.setTextColor(stealthEnabled?Ui.PINK:Ui.DEEP_PURPLE);}
    /**
     * Does nothing for non-VIP users. The reply's enabled value wins, and the requested value is
     * used only if the reply lacks it. Turning stealth off triggers a background reload, which
     * also sends a read mark.
     */
    private void toggleStealth(){if(!meVip)return;boolean next=!stealthEnabled;try{api.post("chat/stealth.php",new JSONObject().put("enabled",next).put("conversation_id",conversationId),true,new ApiClient.Callback(){public void onSuccess(JSONObject j){stealthEnabled=j.optBoolean("enabled",next);updateStealthButton();Ui.toast(ChatActivity.this,stealthEnabled?"Скрытое чтение включено":"Скрытое чтение выключено");if(!stealthEnabled)loadMessages(false);}public void onError(ApiException e){Ui.errorDialog(ChatActivity.this,"Скрытое чтение",e);}});}catch(Exception ignored){}}

    /**
     * Outgoing bubbles are purple and flat, incoming ones use the card colour with slight
     * elevation. Each part that follows (text, image, audio, previews, reactions, meta line) is
     * added only when the message has it.
     */
    private void addMessage(JSONObject m){if(m==null)return;boolean mine=m.optBoolean("mine");LinearLayout row=new LinearLayout(this);row.setGravity(mine?Gravity.RIGHT:Gravity.LEFT);LinearLayout b=Ui.column(this,11);b.setBackground(Ui.round(mine?Color.rgb(112,89,233):Ui.CARD,18,mine?Color.rgb(112,89,233):Ui.BORDER,1));b.setElevation(mine?0:Ui.dp(this,1));String body=jsonString(m,"body");
        if(!body.isEmpty())b.addView(Ui.text(this,body,15,mine?Color.WHITE:Ui.TEXT,false));
        String image=jsonString(m,"image_url");
        // The image view is sized and added now but only queued for loading. The top margin
        // separates it from text and is zero for a photo-only message.
        if(isHttpUrl(image)){ImageView iv=new ImageView(this);iv.setScaleType(ImageView.ScaleType.CENTER_CROP);iv.setBackground(Ui.round(Ui.SOFT_PURPLE,16,0,0));iv.setClipToOutline(true);LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(Ui.dp(this,238),Ui.dp(this,238));ip.setMargins(0,body.isEmpty()?0:Ui.dp(this,7),0,0);b.addView(iv,ip);pendingChatImages.add(new ChatImageRequest(iv,image));}
        // The audio entry is a tappable label that hands the URL to any app handling ACTION_VIEW;
        // nothing is played inside this screen.
        String audio=jsonString(m,"audio_url");if(isHttpUrl(audio)){TextView audioLabel=Ui.text(this,"🎵 Голосовое сообщение",13,mine?Color.rgb(235,231,255):Ui.DEEP_PURPLE,true);audioLabel.setPadding(0,Ui.dp(this,6),0,Ui.dp(this,3));b.addView(audioLabel);audioLabel.setOnClickListener(v->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(audio))));}
        // The double check mark is appended only to own messages whose read_at is present and not
        // null. Bubble width is the smaller of 80% of the screen width and 330dp: on a 1080px
        // screen at density 3 that is min(864, 990) = 864px. The 46dp margin on the opposite side
        // keeps bubbles off the far edge.
        addLinkPreviews(b,body,mine);addReactions(b,m.optJSONArray("reactions"),m.optInt("id"),mine);String state=jsonString(m,"created_at");if(mine&&m.has("read_at")&&!m.isNull("read_at"))state+="  ✓✓";TextView meta=Ui.text(this,state,10,mine?Color.rgb(225,219,255):Ui.MUTED,false);meta.setGravity(mine?Gravity.RIGHT:Gravity.LEFT);b.addView(Ui.gap(this,5));b.addView(meta);LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-2,-2);bp.width=Math.min(getResources().getDisplayMetrics().widthPixels*4/5,Ui.dp(this,330));row.addView(b,bp);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.setMargins(mine?Ui.dp(this,46):0,0,mine?0:Ui.dp(this,46),Ui.dp(this,8));messages.addView(row,rp);b.setOnLongClickListener(v->{messageMenu(m);return true;});}
    /**
     * Each chip reads "emoji count", with count defaulting to 1. Chips the user added get a pink
     * tint. Tapping a chip posts the same emoji for this message through sendReaction.
     */
    private void addReactions(LinearLayout b,JSONArray arr,int id,boolean mine){if(arr==null||arr.length()==0)return;LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);r.setPadding(0,Ui.dp(this,7),0,0);for(int i=0;i<arr.length();i++){JSONObject x=arr.optJSONObject(i);if(x==null)continue;String e=x.optString("emoji");int c=x.optInt("count",1);String s=e+" "+c;TextView chip=Ui.badge(this,s,x.optBoolean("mine")?Color.rgb(255,225,237):Color.rgb(245,243,250),mine?Ui.DEEP_PURPLE:Ui.TEXT);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.setMargins(0,0,Ui.dp(this,5),0);r.addView(chip,lp);chip.setOnClickListener(v->sendReaction(id,e));}b.addView(r);}
    /**
     * The chosen index picks the emoji from the same array that supplied the list items.
     */
    private void showReaction(int id){String[] e=new String[]{"❤️","👍","😂","😮","😢","🔥"};new AlertDialog.Builder(this).setTitle("Реакция").setItems(e,(d,w)->sendReaction(id,e[w])).show();}
    /**
     * Any success reloads in the background so the chips reflect the server's counts.
     */
    private void sendReaction(int id,String emoji){try{api.post("chat/reaction.php",new JSONObject().put("message_id",id).put("reaction",emoji),true,new ApiClient.Callback(){public void onSuccess(JSONObject j){loadMessages(false);}public void onError(ApiException e){Ui.errorDialog(ChatActivity.this,"Реакция",e);}});}catch(Exception ignored){}}

    /**
     * At most two previews per message. A YouTube link always gives a card. Other links give a
     * card only if the host ends with the fixed site suffix and the path names a known game. The
     * route drops leading and trailing slashes and a trailing ".php", then is lower-cased:
     * "/poker.php" becomes "poker".
     */
    private void addLinkPreviews(LinearLayout parent,String text,boolean mine){if(text==null||text.isEmpty())return;Matcher m=URL_PATTERN.matcher(text);int count=0;while(m.find()&&count<2){String url=trimUrl(m.group());if(url.isEmpty())continue;Matcher yt=YT_WATCH.matcher(url);if(yt.find()){addYoutubeCard(parent,url,yt.group(1),mine);count++;continue;}Uri u;try{u=Uri.parse(url);}catch(Exception e){continue;}String host=u.getHost()==null?"":u.getHost().toLowerCase(Locale.ROOT);if(host.endsWith("amorino.example")){String route=u.getPath()==null?"":u.getPath().replaceAll("^/+|/+$","").replaceAll("\\.php$","").toLowerCase(Locale.ROOT);GameInfo g=gameInfo(route);if(g!=null){addGameCard(parent,route,g,mine);count++;}}}}
    private String trimUrl(String url){if(url==null)return"";while(!url.isEmpty()&&".,!?;:)]}".contains(url.substring(url.length()-1)))url=url.substring(0,url.length()-1);return url;}
    /**
     * The thumbnail address is built from the captured id. Tapping the card opens the full
     * original URL, not a rebuilt one.
     */
    private void addYoutubeCard(LinearLayout parent,String url,String id,boolean mine){LinearLayout c=Ui.flatCard(this,8);c.setBackground(Ui.round(mine?Color.rgb(91,72,201):Ui.CARD,14,mine?Color.rgb(143,127,238):Ui.BORDER,1));ImageView thumb=new ImageView(this);thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);thumb.setClipToOutline(true);thumb.setBackground(Ui.round(Color.BLACK,12,0,0));c.addView(thumb,new LinearLayout.LayoutParams(-1,Ui.dp(this,135)));ImageLoader.loadOrHide(thumb,"https://i.ytimg.com/vi/"+id+"/hqdefault.jpg",false);c.addView(Ui.gap(this,7));c.addView(Ui.text(this,"▶ YouTube · открыть видео",13,mine?Color.WHITE:Ui.TEXT,true));c.setOnClickListener(v->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url))));Ui.pressEffect(c);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,Ui.dp(this,7),0,0);parent.addView(c,lp);}
    /**
     * Tapping any game card shows the GamesWebsiteNotice dialog; the route only chose the title
     * and icon.
     */
    private void addGameCard(LinearLayout parent,String route,GameInfo g,boolean mine){LinearLayout c=Ui.flatCard(this,10);c.setBackground(Ui.round(mine?Color.rgb(91,72,201):Ui.CARD,14,mine?Color.rgb(143,127,238):Ui.BORDER,1));TextView ey=Ui.text(this,"Amorino · мини-игра",10,mine?Color.rgb(225,219,255):Ui.MUTED,true);c.addView(ey);c.addView(Ui.gap(this,4));c.addView(Ui.text(this,g.icon+"  "+g.title,15,mine?Color.WHITE:Ui.TEXT,true));c.addView(Ui.gap(this,3));c.addView(Ui.text(this,g.desc,11,mine?Color.rgb(235,231,255):Ui.MUTED,false));c.addView(Ui.gap(this,6));c.addView(Ui.text(this,"Открыть игры на сайте →",12,mine?Color.WHITE:Ui.DEEP_PURPLE,true));c.setOnClickListener(v->GamesWebsiteNotice.show(this));Ui.pressEffect(c);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,Ui.dp(this,7),0,0);parent.addView(c,lp);} 
    private static class GameInfo{final String icon,title,desc;GameInfo(String i,String t,String d){icon=i;title=t;desc=d;}}
    /**
     * Unknown routes return null, and addLinkPreviews then adds no card and does not count that
     * link.
     */
    private GameInfo gameInfo(String r){switch(r){case"durak":return new GameInfo("🃏","Подкидной дурак","Карточная игра с пользователями Amorino.");case"poker":return new GameInfo("♠","Texas Hold’em Poker","Онлайн-покер и игровые комнаты.");case"bottle":return new GameInfo("🍾","Бутылочка","Знакомства и общение в игровой комнате.");case"battleship":return new GameInfo("🚢","Морской бой","Сразись один на один.");case"racing":return new GameInfo("🏎","Гонки","Уворачивайся от трафика и ставь рекорд.");case"farm":return new GameInfo("🌱","Ферма","Развивай хозяйство и общайся.");case"tower_defense":return new GameInfo("🛡","Tower Defense","Отбивай волны и набирай очки.");default:return null;}}

    /**
     * Returns an empty string for a missing key, JSON null, whitespace-only text, or the literal
     * words "null" and "undefined" in any case; otherwise the trimmed value.
     */
    private static String jsonString(JSONObject obj,String key){if(obj==null||key==null||!obj.has(key)||obj.isNull(key))return"";String v=obj.optString(key,"");if(v==null)return"";v=v.trim();return v.isEmpty()||"null".equalsIgnoreCase(v)||"undefined".equalsIgnoreCase(v)?"":v;}
    /**
     * The decision is delegated entirely to ImageLoader.canLoad, so avatars, images and audio
     * links follow the same rule.
     */
    private static boolean isHttpUrl(String value){return ImageLoader.canLoad(value);}

    /**
     * Item 0 always opens the reaction picker. Item 1 deletes for own messages and reports for
     * others, as the array choice above sets.
     */
    private void messageMenu(JSONObject item){boolean mine=item.optBoolean("mine");String[] items=mine?new String[]{"❤️ Реакция","🗑 Удалить у обоих (VIP)"}:new String[]{"❤️ Реакция","⚑ Пожаловаться"};new AlertDialog.Builder(this).setTitle("Сообщение").setItems(items,(d,w)->{if(w==0)showReaction(item.optInt("id"));else if(mine)deleteMessage(item.optInt("id"));else reportMessage(item.optInt("id"));}).show();}
    /**
     * Runs only after the user confirms in the dialog, and reloads in the background after the
     * server accepts the deletion.
     */
    private void deleteMessage(int id){Ui.confirmDialog(this,"🗑","Удалить сообщение у обоих?","Функция доступна VIP и удалит ваше сообщение у обоих участников.","Удалить",()->{try{api.delete("chat/message-delete.php",new JSONObject().put("message_id",id),true,new ApiClient.Callback(){public void onSuccess(JSONObject j){loadMessages(false);}public void onError(ApiException e){Ui.errorDialog(ChatActivity.this,"Удаление сообщения",e);}});}catch(Exception ignored){}});}
    /**
     * The two arrays are index-aligned. The child-safety entry, index 4, shares the "sexual" code,
     * so a fixed tag is put in front of the comment to mark it. The comment field is optional, and
     * an empty one stays empty except for that tag.
     */
    private void reportMessage(int id){String[] r=new String[]{"Спам или реклама","Оскорбления или травля","Мошенничество","Нежелательный сексуальный контент","Безопасность детей / несовершеннолетних","Угрозы или опасный контент","Другое"};String[] c=new String[]{"spam","abuse","scam","sexual","sexual","threat","other"};new AlertDialog.Builder(this).setTitle("Причина жалобы").setItems(r,(d,w)->{EditText t=Ui.input(this,"Комментарий (необязательно)");t.setSingleLine(false);t.setMinLines(3);new AlertDialog.Builder(this).setTitle(r[w]).setView(t).setNegativeButton("Отмена",null).setPositiveButton("Отправить",(x,z)->{try{String comment=t.getText().toString().trim();if(w==4)comment="[Безопасность детей / несовершеннолетних]"+(comment.isEmpty()?"":" "+comment);api.post("chat/report.php",new JSONObject().put("message_id",id).put("reason",c[w]).put("comment",comment),true,new ApiClient.Callback(){public void onSuccess(JSONObject j){Ui.toast(ChatActivity.this,j.optBoolean("already_reported")?"Жалоба уже была отправлена":"Жалоба отправлена");}public void onError(ApiException e){Ui.errorDialog(ChatActivity.this,"Жалоба",e);}});}catch(Exception ignored){}}).show();}).show();}

    /**
     * Without a known partner the menu has only the delete item, so index 0 then falls through to
     * clearDialog.
     */
    private void chatMenu(){String[] items;if(partnerId>0)items=new String[]{"👤 Открыть профиль","🗑 Удалить диалог и матч"};else items=new String[]{"🗑 Удалить диалог и матч"};new AlertDialog.Builder(this).setTitle(partnerName==null?"Чат":partnerName).setItems(items,(d,w)->{if(partnerId>0&&w==0)startActivity(new Intent(this,ProfileActivity.class).putExtra("user_id",partnerId));else clearDialog();}).show();}
    /**
     * match_id is sent only when known. On success the screen returns RESULT_OK and closes.
     */
    private void clearDialog(){Ui.confirmDialog(this,"💔","Удалить диалог и матч?","Диалог исчезнет из чата, а взаимный матч будет завершён у обоих. Чтобы снова общаться, нужно будет создать новый взаимный лайк.","Удалить",()->{try{JSONObject b=new JSONObject().put("conversation_id",conversationId);if(matchId>0)b.put("match_id",matchId);api.delete("matches/delete.php",b,true,new ApiClient.Callback(){public void onSuccess(JSONObject j){Ui.toast(ChatActivity.this,"Диалог и матч удалены");setResult(RESULT_OK);finish();}public void onError(ApiException e){Ui.errorDialog(ChatActivity.this,"Удаление диалога",e);}});}catch(Exception ignored){}});}

    /**
     * Uses the document picker limited to images; the result comes back through onActivityResult.
     */
    private void pickPhoto(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("image/*");startActivityForResult(i,PICK_CHAT_PHOTO);}
    /**
     * A failure to take a persistable permission is ignored, and the upload still goes ahead with
     * the current grant.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==PICK_CHAT_PHOTO&&resultCode==RESULT_OK&&data!=null&&data.getData()!=null){Uri uri=data.getData();try{getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}sendPhoto(uri);}}
    /**
     * The photo button is disabled and shows an ellipsis during the upload, and both callbacks
     * restore it, so only one upload runs at a time from this button.
     */
    private void sendPhoto(Uri uri){photoButton.setEnabled(false);photoButton.setText("…");Map<String,String>fields=new LinkedHashMap<>();fields.put("conversation_id",String.valueOf(conversationId));api.postMultipart("chat/photo.php",fields,"photo",uri,true,new ApiClient.Callback(){public void onSuccess(JSONObject j){photoButton.setEnabled(true);photoButton.setText("📷");loadMessages(false);}public void onError(ApiException e){photoButton.setEnabled(true);photoButton.setText("📷");Ui.errorDialog(ChatActivity.this,"Отправка фото",e);}});}
    /**
     * Blank or whitespace-only input is ignored. The send button stays disabled until the request
     * finishes, and the input is cleared only on success, so failed text can be resent. If
     * building the JSON body fails, the button is re-enabled right away.
     */
    private void sendMessage(Button send){String b=input.getText().toString().trim();if(b.isEmpty())return;send.setEnabled(false);try{api.post("chat/send.php",new JSONObject().put("conversation_id",conversationId).put("body",b),true,new ApiClient.Callback(){public void onSuccess(JSONObject j){input.setText("");send.setEnabled(true);loadMessages(false);}public void onError(ApiException e){send.setEnabled(true);Ui.errorDialog(ChatActivity.this,"Сообщение",e);}});}catch(Exception ignored){send.setEnabled(true);}}
    /**
     * Needs a match id, from the intent or from a load; until one is known, a toast is shown
     * instead of opening the call screen.
     */
    private void startCall(String type){if(matchId<1){Ui.toast(this,"Сначала загружается информация о матче.");return;}startActivity(new Intent(this,CallActivity.class).putExtra("match_id",matchId).putExtra("partner_name",partnerName).putExtra("call_type",type).putExtra("incoming",false));}
    /**
     * Reposts itself every 15 seconds while active. Once active is false it returns without
     * reposting, so the loop ends.
     */
    private final Runnable poll=new Runnable(){public void run(){if(!active)return;loadMessages(false);pollHandler.postDelayed(this,15000);}};
    /**
     * Stops without reposting when inactive or when no match id is known. Each successful
     * loadMessages restarts it.
     */
    private final Runnable callPoll=new Runnable(){public void run(){if(!active||matchId<1)return;checkIncomingCall();callHandler.postDelayed(this,3500);}};
    /**
     * A dialog appears only when all of these hold: the call id is positive, differs from the last
     * one shown, names the current user as callee, and has status "ringing". A missing call type
     * is treated as video. Poll errors are silent.
     */
    private void checkIncomingCall(){if(matchId<1)return;api.get("chat/call.php?action=poll&match_id="+matchId+"&after_signal_id=0",true,new ApiClient.Callback(){public void onSuccess(JSONObject j){JSONObject c=j.optJSONObject("call");if(c==null)return;int id=c.optInt("id");if(id<1||id==incomingCallShown||c.optInt("callee_id")!=api.tokens().userId()||!"ringing".equals(c.optString("status")))return;incomingCallShown=id;String t=c.optString("call_type","video");new AlertDialog.Builder(ChatActivity.this).setTitle(t.equals("audio")?"📞 Входящий аудиозвонок":"📹 Входящий видеозвонок").setMessage((partnerName==null?"Собеседник":partnerName)+" звонит тебе").setNegativeButton("Отклонить",(d,w)->rejectIncoming(id)).setPositiveButton("Ответить",(d,w)->startActivity(new Intent(ChatActivity.this,CallActivity.class).putExtra("match_id",matchId).putExtra("partner_name",partnerName).putExtra("call_type",t).putExtra("incoming",true))).show();}public void onError(ApiException e){}});}
    /**
     * Fire-and-forget: both the reply and any error are ignored.
     */
    private void rejectIncoming(int id){try{api.post("chat/call.php",new JSONObject().put("action","reject").put("call_id",id),true,new ApiClient.Callback(){public void onSuccess(JSONObject j){}public void onError(ApiException e){}});}catch(Exception ignored){}}
    /**
     * Any pending callbacks are removed before rescheduling, so returning to the screen never
     * leaves two copies of a poll loop running.
     */
    @Override protected void onResume(){super.onResume();active=true;pollHandler.removeCallbacks(poll);pollHandler.postDelayed(poll,15000);callHandler.removeCallbacks(callPoll);callHandler.postDelayed(callPoll,1500);}
    /**
     * Clearing active first also stops a runnable that is already executing from reposting itself.
     */
    @Override protected void onPause(){active=false;pollHandler.removeCallbacks(poll);callHandler.removeCallbacks(callPoll);super.onPause();}

    /**
     * Pairs an image view with its URL so the load can be delayed until the whole list is built.
     */
    private static class ChatImageRequest{
        final ImageView view;
        final String url;
        ChatImageRequest(ImageView view,String url){this.view=view;this.url=url;}
    }
}
