/*
 * Runs a one-to-one audio or video call for a match inside a full-screen WebView. onCreate reads
 * the call parameters from the launching intent and hands off to ensurePermissions, which either
 * builds the call screen at once or asks for microphone access, plus camera access for video. The
 * permission callback then builds or closes. build loads an inline page from html with the access
 * token and call details embedded, and that page runs the signalling and WebRTC work itself. The
 * native side only closes the activity when the page calls the bridge, and it routes the back
 * button to the page's hang-up.
 */
package com.lanralor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Startup runs in a fixed order: intent values, then the permission check, then build. The WebView
 * is therefore created only after the needed media access is confirmed, and it stays null when the
 * user refuses.
 */
public class CallActivity extends Activity {
    /**
     * Request code that onRequestPermissionsResult checks, so that permission results for any
     * other request code are ignored there.
     */
    private static final int REQ_MEDIA=731;
    /**
     * web is null until build runs and is set back to null in onDestroy. The other four fields
     * come from the intent once in onCreate. callType is normalised there to exactly "audio" or
     * "video" before ensurePermissions, build and html read it.
     */
    private WebView web; private int matchId; private String partnerName; private String callType; private boolean incoming;
    /**
     * A missing match_id defaults to 0 and fails the "matchId<1" check, so the activity closes
     * before any permission prompt. Any call_type other than "audio", including null, becomes
     * "video". The bar colour rgb(20,17,31) is the same value as the page's #14111f background, so
     * the system bars blend with the call screen.
     */
    @Override protected void onCreate(Bundle savedInstanceState){ super.onCreate(savedInstanceState); matchId=getIntent().getIntExtra("match_id",0); partnerName=getIntent().getStringExtra("partner_name"); callType=getIntent().getStringExtra("call_type"); incoming=getIntent().getBooleanExtra("incoming",false); if(matchId<1){finish();return;} if(!"audio".equals(callType))callType="video"; getWindow().setStatusBarColor(Color.rgb(20,17,31)); getWindow().setNavigationBarColor(Color.rgb(20,17,31)); ensurePermissions(); }
    /**
     * For audio calls the camera check is skipped by treating it as already satisfied. A video
     * call requests both permissions whenever either is missing. For example, with the microphone
     * granted and the camera not, cam is false and both are requested. Either way the result
     * arrives in onRequestPermissionsResult with REQ_MEDIA.
     */
    private void ensurePermissions(){ boolean mic=checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED; boolean cam="audio".equals(callType)||checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED; if(mic&&cam)build(); else if("audio".equals(callType)) requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},REQ_MEDIA); else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA},REQ_MEDIA); }
    /**
     * An empty result, as from an interrupted request, counts as refused, and every returned grant
     * must be granted. Otherwise the user sees which access is missing and the activity closes.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] grants){ super.onRequestPermissionsResult(code,permissions,grants); if(code!=REQ_MEDIA) return; boolean ok=grants.length>0; for(int value:grants) ok=ok&&value==PackageManager.PERMISSION_GRANTED; if(ok)build(); else {Ui.toast(this,"Для звонка нужен доступ к "+("audio".equals(callType)?"микрофону":"камере и микрофону"));finish();} }
    /**
     * Strings go through JSONObject.quote, so they enter the script as quoted and escaped JS
     * literals. A null partner name falls back to "LanraLor". The https base URL gives the
     * page that origin for its fetch calls and getUserMedia. The bridge name must stay
     * "AndroidCall" because the script calls AndroidCall.finish().
     */
    @SuppressLint({"SetJavaScriptEnabled"}) private void build(){ web=new WebView(this); web.setBackgroundColor(Color.rgb(20,17,31)); setContentView(web); WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false); web.setWebViewClient(new WebViewClient()); web.setWebChromeClient(new WebChromeClient(){ @Override public void onPermissionRequest(PermissionRequest request){ runOnUiThread(()->request.grant(request.getResources())); }}); web.addJavascriptInterface(new Bridge(),"AndroidCall"); String token=LoveSpaceApp.get().api().tokens().access(); String html=html(JSONObject.quote(token),JSONObject.quote(partnerName==null?"LanraLor":partnerName),matchId,JSONObject.quote(callType),incoming); web.loadDataWithBaseURL("https://app.example/",html,"text/html","UTF-8",null); }
    /**
     * The script's boot() either looks up an incoming call or starts an outgoing one. Signalling
     * is polled every 1.2 s, every 1.4 s while no call exists, and every 2.2 s after a failed
     * request. "last" is the after_signal_id cursor. It only advances while the side is the caller
     * or has accepted, so an offer that arrives before accept is fetched again later. The caller
     * sends the offer and the callee answers it; accept keeps the one polling loop that boot
     * started. finish() is guarded by "ended", so the several paths that end a call run it only
     * once.
     */
    private String html(String token,String name,int mid,String type,boolean incoming){ return "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1,viewport-fit=cover,user-scalable=no'><style>*{box-sizing:border-box}html,body{margin:0;height:100%;background:#14111f;color:white;font-family:system-ui,sans-serif;overflow:hidden}.stage{height:100%;position:relative;background:radial-gradient(circle at 50% 25%,#3a2958 0,#171221 55%,#0d0a13 100%)}#remote{position:absolute;inset:0;width:100%;height:100%;object-fit:cover;background:#14111f}.audio #remote{display:none}.veil{position:absolute;inset:0;background:linear-gradient(180deg,rgba(15,10,25,.18),rgba(15,10,25,.78));pointer-events:none}.head{position:absolute;top:max(18px,env(safe-area-inset-top));left:18px;right:18px;text-align:center}.name{font-size:25px;font-weight:800}.status{margin-top:7px;color:#d8d0e8;font-size:14px}.avatar{width:108px;height:108px;border-radius:50%;margin:22vh auto 12px;display:grid;place-items:center;font-size:42px;font-weight:900;background:linear-gradient(135deg,#ff3d81,#7b61ff);box-shadow:0 18px 50px #0008}.audio .avatar{display:grid}.video .avatar{display:none}.local{position:absolute;right:16px;top:92px;width:112px;height:160px;object-fit:cover;border-radius:20px;background:#211a31;border:2px solid #ffffff55;box-shadow:0 10px 30px #0008}.audio .local{display:none}.actions{position:absolute;left:0;right:0;bottom:max(28px,calc(env(safe-area-inset-bottom) + 18px));display:flex;justify-content:center;gap:14px;flex-wrap:wrap;padding:0 18px}.btn{height:62px;min-width:62px;border:0;border-radius:31px;color:white;background:#ffffff24;font-size:23px;font-weight:800;padding:0 18px;backdrop-filter:blur(15px)}.btn:active{transform:scale(.92)}.end{background:#ee315d}.accept{background:#20b573}.reject{background:#ee315d}.label{font-size:13px}.hidden{display:none!important}</style></head><body><div id='stage' class='stage "+("audio".equals(callType)?"audio":"video")+"'><video id='remote' autoplay playsinline></video><div class='veil'></div><div class='head'><div class='name' id='name'></div><div class='status' id='status'>Подключаем звонок…</div></div><div class='avatar' id='avatar'>♥</div><video id='local' class='local' autoplay muted playsinline></video><div class='actions'><button id='accept' class='btn accept hidden'>✓</button><button id='reject' class='btn reject hidden'>✕</button><button id='mic' class='btn hidden'>🎙</button><button id='cam' class='btn hidden'>📹</button><button id='end' class='btn end hidden'>☎</button></div></div><script>const TOKEN="+token+",NAME="+name+",MATCH="+mid+",TYPE="+type+",INCOMING="+(incoming?"true":"false")+";const API='https://app.example/api/v1/chat/call.php';let callId=0,last=0,pc=null,local=null,caller=false,accepted=false,ended=false,polling=false;const $=id=>document.getElementById(id);$('name').textContent=NAME;$('avatar').textContent=(NAME||'♥').trim().slice(0,1).toUpperCase();function status(s){$('status').textContent=s}async function req(method,data,query=''){let o={method,headers:{'Accept':'application/json','Authorization':'Bearer '+TOKEN}};if(data){o.headers['Content-Type']='application/json';o.body=JSON.stringify(data)}let r=await fetch(API+query,o),j=await r.json();if(!r.ok||!j.ok)throw new Error(j.error||'Ошибка звонка');return j}async function config(){return req('GET',null,'?action=config&match_id='+MATCH)}async function media(){if(local)return local;local=await navigator.mediaDevices.getUserMedia(TYPE==='audio'?{audio:{echoCancellation:true,noiseSuppression:true},video:false}:{audio:{echoCancellation:true,noiseSuppression:true},video:{facingMode:'user'}});$('local').srcObject=local;return local}async function peer(ice){if(pc)return pc;pc=new RTCPeerConnection({iceServers:ice||[]});(await media()).getTracks().forEach(t=>pc.addTrack(t,local));pc.ontrack=e=>{$('remote').srcObject=e.streams[0];status('Соединено')};pc.onicecandidate=e=>{if(e.candidate&&callId)signal('ice',e.candidate.toJSON())};pc.onconnectionstatechange=()=>{if(pc.connectionState==='connected')status('Соединено');if(['failed','closed'].includes(pc.connectionState))finish('Соединение завершено')};return pc}async function signal(t,p){await req('POST',{action:'signal',call_id:callId,signal_type:t,payload:p})}function activeBtns(){ $('accept').classList.add('hidden');$('reject').classList.add('hidden');$('mic').classList.remove('hidden');if(TYPE!=='audio')$('cam').classList.remove('hidden');$('end').classList.remove('hidden')}function incomingBtns(){ $('accept').classList.remove('hidden');$('reject').classList.remove('hidden');$('end').classList.add('hidden');status(TYPE==='audio'?'Входящий аудиозвонок':'Входящий видеозвонок')}async function start(){try{const cfg=await config();if(TYPE==='audio'&&!cfg.audio_allowed)throw new Error('Аудиозвонки отключены в настройках');if(TYPE==='video'&&!cfg.video_allowed)throw new Error('Видеозвонки отключены в настройках');await media();let j=await req('POST',{action:'start',match_id:MATCH,call_type:TYPE});callId=j.call_id;caller=true;activeBtns();status('Звоним…');let p=await peer(cfg.ice_servers);let offer=await p.createOffer({offerToReceiveAudio:true,offerToReceiveVideo:TYPE==='video'});await p.setLocalDescription(offer);await signal('offer',p.localDescription);poll(cfg.ice_servers)}catch(e){status(e.message);setTimeout(()=>AndroidCall.finish(),1800)}}async function accept(ice){try{await media();await req('POST',{action:'accept',call_id:callId});accepted=true;activeBtns();status('Соединяем…');await peer(ice);if(!polling)poll(ice)}catch(e){status(e.message)}}async function reject(){try{await req('POST',{action:'reject',call_id:callId})}catch(e){}finish('Звонок отклонён')}async function hang(){if(callId)try{await req('POST',{action:'end',call_id:callId})}catch(e){}finish('Звонок завершён')}function finish(s){if(ended)return;ended=true;status(s);if(local)local.getTracks().forEach(t=>t.stop());if(pc)pc.close();setTimeout(()=>AndroidCall.finish(),900)}async function poll(ice){if(ended)return;polling=true;try{let q='?action=poll&match_id='+MATCH+'&after_signal_id='+last+(callId?'&call_id='+callId:'');let j=await req('GET',null,q);let c=j.call;if(!c){setTimeout(()=>poll(ice),1400);return}if(!callId)callId=c.id;if(!caller&&c.status==='ringing'&&INCOMING)incomingBtns();if(['rejected','ended','missed'].includes(c.status)){finish(c.status==='missed'?'Нет ответа':'Звонок завершён');return}if(caller||accepted)for(const s of j.signals||[]){last=Math.max(last,+s.id||0);if(s.signal_type==='offer'&&!caller){let p=await peer(ice);await p.setRemoteDescription(s.payload);let ans=await p.createAnswer();await p.setLocalDescription(ans);await signal('answer',p.localDescription)}else if(s.signal_type==='answer'&&caller&&pc){await pc.setRemoteDescription(s.payload)}else if(s.signal_type==='ice'&&pc){try{await pc.addIceCandidate(s.payload)}catch(e){}}}setTimeout(()=>poll(ice),1200)}catch(e){status('Связь с сервером…');setTimeout(()=>poll(ice),2200)}}async function boot(){try{let cfg=await config();if(INCOMING){let j=await req('GET',null,'?action=poll&match_id='+MATCH+'&after_signal_id=0');if(j.call){callId=j.call.id;incomingBtns();poll(cfg.ice_servers)}else{status('Звонок уже завершён');setTimeout(()=>AndroidCall.finish(),1200)}}else start()}catch(e){status(e.message)}}$('accept').onclick=async()=>{let cfg=await config();accept(cfg.ice_servers)};$('reject').onclick=reject;$('end').onclick=hang;$('mic').onclick=()=>{let t=local&&local.getAudioTracks()[0];if(t){t.enabled=!t.enabled;$('mic').textContent=t.enabled?'🎙':'🔇'}};$('cam').onclick=()=>{let t=local&&local.getVideoTracks()[0];if(t){t.enabled=!t.enabled;$('cam').textContent=t.enabled?'📹':'🚫'}};window.addEventListener('beforeunload',()=>{if(callId&&!ended)req('POST',{action:'end',call_id:callId}).catch(()=>{})});boot();</script></body></html>";}
    /**
     * Once the page is loaded, back does not close the activity directly. It runs the page's
     * hang(), which reports the end of the call and later closes through the bridge. The typeof
     * guard makes this do nothing if the script has not defined hang yet. Before build, web is
     * null and back behaves as usual.
     */
    @Override public void onBackPressed(){if(web!=null)web.evaluateJavascript("typeof hang==='function'&&hang()",null);else super.onBackPressed();}
    /**
     * Stops and destroys the WebView before the activity goes away, releasing the page and its
     * media session. Clearing the field afterwards keeps onBackPressed from touching a destroyed
     * view.
     */
    @Override protected void onDestroy(){if(web!=null){web.stopLoading();web.destroy();web=null;}super.onDestroy();}
    /**
     * Methods annotated with JavascriptInterface are called on a WebView background thread, not
     * the main thread. For that reason, finish is posted with runOnUiThread. The script reaches
     * this method as AndroidCall.finish() after an error, a rejection, a hang-up or a lost
     * connection.
     */
    public final class Bridge{@JavascriptInterface public void finish(){runOnUiThread(CallActivity.this::finish);}}}
