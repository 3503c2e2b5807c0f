/*
 * Shows a screen of classified ads that the user can filter, publish, report and delete. loadList
 * sends the saved region, city and goal filters to the server. It then rebuilds one scrolling
 * column of views in a fixed order and drops ads whose stated age falls outside the filter range.
 * Filters and a set of user ids whose profiles are gone are kept in SharedPreferences, so both
 * survive restarts. Region, city and goal choices come from a bundled JSON resource and built-in
 * labels, and server data replaces them when it arrives. Creating, reporting and deleting ads each
 * call the API and then reload the list.
 */
package com.lanralor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All rendering methods share one column, list, which is cleared and refilled on every load. The
 * filter fields hold the current query; an empty string means that criterion is not applied.
 */
public class ClassifiedsActivity extends Activity {

    /**
     * Name of the preferences file that holds both the saved filters and the missing-profile id
     * set.
     */
    private static final String PREFS_CLASSIFIEDS = "classifieds_state";
    /**
     * Key of a string set that holds the user ids whose ads must be hidden because their profile
     * is gone.
     */
    private static final String PREF_MISSING_USERS = "missing_profile_user_ids";
    /**
     * Request code that lets onActivityResult tell which results came back from a profile opened
     * off an ad card.
     */
    private static final int REQ_CLASSIFIED_PROFILE = 6407;

    private ApiClient api;
    private LinearLayout list;
    /**
     * Maps a region name to a JSON array of city names. It starts as the bundled copy and may be
     * null if that resource fails to parse.
     */
    private JSONObject locations;
    /**
     * Goal key to display label, kept in insertion order so the spinners list goals in the order
     * they were added.
     */
    private final LinkedHashMap<String, String> goals = new LinkedHashMap<>();
    /**
     * The signed-in user's profile object from me/index.php. It stays null until that call
     * succeeds, and createDialog only pre-fills fields when it is set.
     */
    private JSONObject me;
    /**
     * Time of the last list request, in milliseconds. onResume compares against it so that it does
     * not reload right after a fresh load.
     */
    private long lastListLoadAt = 0;
    /**
     * Stays false until the first load finishes, with success or error, so the onResume that
     * follows onCreate does not start a second request.
     */
    private boolean listHasLoaded = false;

    private String filterRegion = "";
    private String filterCity = "";
    private String filterGoal = "";
    /**
     * Age bounds default to 18–100. Reset writes the same values, and restoreFilters uses them
     * when nothing is stored.
     */
    private int filterAgeMin = 18;
    private int filterAgeMax = 100;

    /**
     * Fallback data and saved filters must be in place before build and loadList, so that the
     * first request and the filter bar already reflect them.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = LoveSpaceApp.get().api();
        seedFallbacks();
        restoreFilters();
        build();
        loadMeta();
        loadList();
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloads on return from another screen only when at least 1500 ms have passed since the
        // last request. Resuming 3 s after a load triggers a reload; resuming within 1.5 s does
        // not.
        if (list != null && listHasLoaded && System.currentTimeMillis() - lastListLoadAt > 1500L) loadList();
    }

    /**
     * Loads the bundled locations and default goal labels, so the dialogs work even if the config
     * request fails. loadMeta replaces both only with non-empty server data.
     */
    private void seedFallbacks() { locations = bundledLocations(); goals.put("relationship", "Отношения"); goals.put("chat", "Общение"); goals.put("flirt", "Флирт"); goals.put("friendship", "Дружба"); goals.put("meeting", "Реальная встреча"); goals.put("media_exchange", "Обмен фото/видео"); goals.put("virtual_sex", "Виртуальное общение 18+"); goals.put("real_sex", "Реальная встреча 18+"); }

    /**
     * Builds a top bar with back, title and create buttons above a weighted ScrollView, and stores
     * that view's inner column in list for every later render.
     */
    private void build() {
        Ui.applySystemBars(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.SURFACE);
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this,14),Ui.dp(this,9),Ui.dp(this,14),Ui.dp(this,9)); top.setBackgroundColor(Ui.CARD); top.setElevation(Ui.dp(this,2));
        Button back = Ui.softButton(this, "‹"); TextView t = Ui.text(this, "Объявления", 21, Ui.TEXT, true); Button create = Ui.button(this, "＋ Создать", true); Ui.pressEffect(back); Ui.pressEffect(create);
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,58),Ui.dp(this,50))); LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); tl.setMargins(Ui.dp(this,8),0,Ui.dp(this,8),0); top.addView(t,tl); top.addView(create,new LinearLayout.LayoutParams(Ui.dp(this,132),Ui.dp(this,50)));
        // Ad creation does not open directly: ContentSafetyNotice.showClassified receives
        // createDialog as the action to run.
        back.setOnClickListener(v -> finish()); create.setOnClickListener(v -> ContentSafetyNotice.showClassified(this, this::createDialog)); root.addView(top);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); list = Ui.column(this, 14); list.setPadding(Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,24)); scroll.addView(list); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    }

    /**
     * Makes two independent requests whose errors are ignored, so the seeded fallbacks stay in use
     * when either fails.
     */
    private void loadMeta() {
        // Locations are swapped only for a non-empty object. Goals are cleared and refilled from
        // dating_goals, and a missing label falls back to the key itself.
        api.get("system/config.php", true, new ApiClient.Callback() { public void onSuccess(JSONObject j){ JSONObject loc=j.optJSONObject("locations"); if(loc!=null && loc.length()>0) locations=loc; JSONObject po=j.optJSONObject("profile_options"); JSONObject goalsJson = po==null?null:po.optJSONObject("dating_goals"); if(goalsJson!=null && goalsJson.length()>0){ goals.clear(); for(Iterator<String> it=goalsJson.keys(); it.hasNext();){String k=it.next(); goals.put(k, goalsJson.optString(k,k));} } } public void onError(ApiException e){} });
        // Stores the returned user for createDialog's pre-fill and also hands it to the token
        // store.
        api.get("me/index.php", true, new ApiClient.Callback() { public void onSuccess(JSONObject j){ me=j.optJSONObject("user"); if(me!=null) api.tokens().saveUser(me); } public void onError(ApiException e){} });
    }

    /**
     * On success the list is rebuilt in this order: boost strip, filter bar, hero card, then one
     * card per ad. Because addAd may skip an ad without a view, an ad counts as shown only if the
     * child count grew. With no ad shown, the empty state is added. For a 25–30 age filter, an ad
     * with age 31 is dropped here, while addAd still vets each ad that passes.
     */
    private void loadList() {
        // The same timestamp throttles onResume and is sent as _fresh, so each request URL differs
        // from the last.
        lastListLoadAt = System.currentTimeMillis();
        // The previous cards are cleared at once and a loading view is shown until the callback
        // replaces it.
        list.removeAllViews(); list.addView(Ui.loading(this, "Загружаем объявления…"));
        StringBuilder qs = new StringBuilder("classifieds/index.php?limit=100&_fresh=").append(lastListLoadAt);
        // Each filter is added only when set and is URL-encoded through enc, so a region with
        // spaces becomes a valid query value.
        if (!filterRegion.isEmpty()) qs.append("&region=").append(enc(filterRegion));
        if (!filterCity.isEmpty()) qs.append("&city=").append(enc(filterCity));
        if (!filterGoal.isEmpty()) qs.append("&goal=").append(enc(filterGoal));
        // Ads without an age are always shown; the age filter applies only to ads that state one.
        api.get(qs.toString(), true, new ApiClient.Callback() { public void onSuccess(JSONObject j){ listHasLoaded=true; list.removeAllViews(); BoostStrip.add(ClassifiedsActivity.this, api, list, userId -> openClassifiedProfile(userId)); list.addView(Ui.gap(ClassifiedsActivity.this,8)); addFilterBar(); list.addView(Ui.gap(ClassifiedsActivity.this,9)); addHero(); JSONArray a=j.optJSONArray("items"); int shown=0; if(a!=null)for(int i=0;i<a.length();i++){ JSONObject x=a.optJSONObject(i); if(x==null) continue; int age=x.optInt("age",0); if(age>0 && (age<filterAgeMin || age>filterAgeMax)) continue; int before=list.getChildCount(); addAd(x); if(list.getChildCount()>before) shown++; } if(shown==0) addEmptyState(); } public void onError(ApiException e){ listHasLoaded=true; showError(e); } });
    }

    /**
     * Card shown when no ad survives filtering or vetting; it goes below the filter bar and hero,
     * which stay on screen.
     */
    private void addEmptyState(){ LinearLayout e=Ui.card(this); e.setGravity(Gravity.CENTER); e.addView(Ui.text(this,"💌",34,Ui.PINK,true)); e.addView(Ui.gap(this,7)); e.addView(Ui.text(this,"Ничего не найдено",17,Ui.TEXT,true)); e.addView(Ui.muted(this,"Измени фильтры или создай своё объявление.")); list.addView(e); }

    /**
     * Reads back the values saveFilters writes, using the same keys and defaults.
     */
    private void restoreFilters(){ SharedPreferences p=getSharedPreferences(PREFS_CLASSIFIEDS,MODE_PRIVATE); filterRegion=p.getString("filter_region",""); filterCity=p.getString("filter_city",""); filterGoal=p.getString("filter_goal",""); filterAgeMin=p.getInt("filter_age_min",18); filterAgeMax=p.getInt("filter_age_max",100); }
    /**
     * apply() writes asynchronously, so the next loadList uses the in-memory fields rather than
     * reading preferences back.
     */
    private void saveFilters(){ getSharedPreferences(PREFS_CLASSIFIEDS,MODE_PRIVATE).edit().putString("filter_region",filterRegion).putString("filter_city",filterCity).putString("filter_goal",filterGoal).putInt("filter_age_min",filterAgeMin).putInt("filter_age_max",filterAgeMax).apply(); }
    /**
     * For the "neon" and "dark" theme names a fixed gradient replaces the card background; other
     * themes keep the default. The "Настроить" button opens showFilters, and the bar is rebuilt
     * with a new summary on every load.
     */
    private void addFilterBar(){ LinearLayout bar=Ui.flatCard(this,14); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL); String tm=Ui.currentTheme(); if("neon".equals(tm)) bar.setBackground(Ui.gradient(Color.rgb(37,20,58),Color.rgb(58,25,69),22)); else if("dark".equals(tm)) bar.setBackground(Ui.gradient(Color.rgb(36,31,50),Color.rgb(43,35,59),22)); LinearLayout left=Ui.column(this,0); left.addView(Ui.text(this,"Фильтры объявлений",15,Ui.TEXT,true)); left.addView(Ui.gap(this,3)); left.addView(Ui.muted(this,filterSummary())); bar.addView(left,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); Button edit=Ui.softButton(this,"Настроить"); edit.setMinWidth(0); edit.setPadding(Ui.dp(this,12),Ui.dp(this,9),Ui.dp(this,12),Ui.dp(this,9)); bar.addView(edit,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,Ui.dp(this,46))); edit.setOnClickListener(v -> showFilters()); list.addView(bar,new LinearLayout.LayoutParams(-1,-2)); }
    /**
     * The location part shows the city if set, else the region, else "Все города". The goal label
     * is looked up in goals, and an unknown key falls back to "Любая цель". With the region set,
     * no city and goal "chat", the result is region name • Общение • 18–100 лет.
     */
    private String filterSummary(){ String loc= filterCity.isEmpty()? (filterRegion.isEmpty()?"Все города":filterRegion) : filterCity; String goal= filterGoal.isEmpty()?"Любая цель":goals.get(filterGoal); if(goal==null||goal.isEmpty()) goal="Любая цель"; return loc+" • "+goal+" • "+filterAgeMin+"–"+filterAgeMax+" лет"; }

    private void showFilters(){
        // "Все области" sits at index 0, and only the sublist after it is sorted, so that option
        // stays first. If locations is null, only that option is offered.
        List<String> regions=new ArrayList<>(); regions.add("Все области"); if(locations!=null){ for(Iterator<String> it=locations.keys();it.hasNext();) regions.add(it.next()); Collections.sort(regions.subList(1,regions.size()),(a,b)->a.compareToIgnoreCase(b)); }
        // goalKeys and goalLabels are parallel lists, with index 0 as the empty key meaning any
        // goal. On apply, the goal spinner's position indexes straight into goalKeys.
        final List<String> goalKeys=new ArrayList<>(); final List<String> goalLabels=new ArrayList<>(); goalKeys.add(""); goalLabels.add("Любая цель"); for(String k:goals.keySet()){ goalKeys.add(k); goalLabels.add(goals.get(k)); }
        // indexOf returns -1 when a saved region or goal is no longer in the lists, and Math.max
        // clamps that to the "all" entry at 0. The city spinner starts with one placeholder entry
        // until the city list is filled.
        LinearLayout box=Ui.column(this,0); addFilterField(box,"Область",null); Spinner rs=spinner(regions); int ri=filterRegion.isEmpty()?0:regions.indexOf(filterRegion); rs.setSelection(Math.max(0,ri)); box.addView(rs,new LinearLayout.LayoutParams(-1,Ui.dp(this,58))); box.addView(Ui.gap(this,11)); addFilterField(box,"Город",null); final Spinner cs=spinner(Arrays.asList("Все города")); box.addView(cs,new LinearLayout.LayoutParams(-1,Ui.dp(this,58))); box.addView(Ui.gap(this,11)); addFilterField(box,"Цель знакомства",null); Spinner gs=spinner(goalLabels); int gi=filterGoal.isEmpty()?0:goalKeys.indexOf(filterGoal); gs.setSelection(Math.max(0,gi)); box.addView(gs,new LinearLayout.LayoutParams(-1,Ui.dp(this,58))); box.addView(Ui.gap(this,11)); addFilterField(box,"Возраст",null); LinearLayout ages=new LinearLayout(this); ages.setOrientation(LinearLayout.HORIZONTAL); final EditText amin=Ui.input(this,"От"); amin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); amin.setText(String.valueOf(filterAgeMin)); final EditText amax=Ui.input(this,"До"); amax.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); amax.setText(String.valueOf(filterAgeMax)); ages.addView(amin,new LinearLayout.LayoutParams(0,Ui.dp(this,58),1)); LinearLayout.LayoutParams ml=new LinearLayout.LayoutParams(0,Ui.dp(this,58),1); ml.setMargins(Ui.dp(this,9),0,0,0); ages.addView(amax,ml); box.addView(ages);

        // A one-element array holds the city-filling Runnable so the region listener and the
        // direct call below run the same code.
        final Runnable[] fillCitiesRef=new Runnable[1];
        fillCitiesRef[0]=()->{
            // Reads whichever region is selected now, so the same code serves both the first fill
            // and later region changes.
            String region=rs.getSelectedItem()==null?"":String.valueOf(rs.getSelectedItem());
            List<String> values=new ArrayList<>(); values.add("Все города");
            if(locations!=null && !"Все области".equals(region)){
                JSONArray arr=locations.optJSONArray(region);
                // Blank city names are skipped; a region missing from locations yields only "Все
                // города".
                if(arr!=null)for(int i=0;i<arr.length();i++){ String v=arr.optString(i,"").trim(); if(!v.isEmpty()) values.add(v); }
            }
            cs.setAdapter(adapter(values));
            // The saved city is selected again only if the new region's list contains it;
            // otherwise the spinner stays on "Все города".
            if(!filterCity.isEmpty()){ int c=values.indexOf(filterCity); if(c>=0) cs.setSelection(c); }
        };
        rs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ public void onItemSelected(AdapterView<?> p,View v,int pos,long id){ fillCitiesRef[0].run(); } public void onNothingSelected(AdapterView<?> p){} });
        // Runs once at once, so the city list is filled before the dialog is shown and before any
        // selection callback arrives.
        fillCitiesRef[0].run();
        // Wraps the filter fields, texts and the three action buttons in a transparent ScrollView
        // that becomes the dialog's only view.
        LinearLayout panel=Ui.column(this,18); panel.setBackground(Ui.round(Ui.CARD,26,Ui.BORDER,1)); panel.addView(Ui.text(this,"Фильтры объявлений",22,Ui.TEXT,true)); panel.addView(Ui.gap(this,5)); panel.addView(Ui.muted(this,"Найди объявления по городу, цели знакомства и возрасту.")); panel.addView(Ui.gap(this,18)); panel.addView(box); panel.addView(Ui.gap(this,18)); LinearLayout actions=new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER_VERTICAL); Button reset=Ui.button(this,"Сбросить",false); Button cancel=Ui.button(this,"Отмена",false); Button apply=Ui.button(this,"Показать",true); actions.addView(reset,new LinearLayout.LayoutParams(0,Ui.dp(this,50),1)); LinearLayout.LayoutParams bl=new LinearLayout.LayoutParams(0,Ui.dp(this,50),1); bl.setMargins(Ui.dp(this,7),0,0,0); actions.addView(cancel,bl); LinearLayout.LayoutParams al=new LinearLayout.LayoutParams(0,Ui.dp(this,50),1); al.setMargins(Ui.dp(this,7),0,0,0); actions.addView(apply,al); panel.addView(actions); final ScrollView sc=new ScrollView(this); sc.setFillViewport(true); sc.setBackgroundColor(Color.TRANSPARENT); sc.addView(panel,new FrameLayout.LayoutParams(-1,-2)); final AlertDialog d=new AlertDialog.Builder(this).setView(sc).create();

        // Reset writes the same defaults that restoreFilters uses, saves them, closes the dialog
        // and reloads the list.
        reset.setOnClickListener(v->{ filterRegion=""; filterCity=""; filterGoal=""; filterAgeMin=18; filterAgeMax=100; saveFilters(); d.dismiss(); loadList(); }); cancel.setOnClickListener(v->d.dismiss());
        // A non-numeric age falls back to its default, so an empty "from" field reads as 18.
        // Values are accepted only within 18–120 with min ≤ max; otherwise a toast appears and the
        // dialog stays open. The placeholder labels map back to empty strings, so they are never
        // sent as filters.
        apply.setOnClickListener(v->{ int min=parseAge(amin.getText().toString(),18), max=parseAge(amax.getText().toString(),100); if(min<18||max>120||min>max){ Ui.toast(this,"Проверь возраст: от 18 до 120 лет."); return; } String region=rs.getSelectedItem()==null?"":String.valueOf(rs.getSelectedItem()); filterRegion=("Все области".equals(region))?"":region; String city=cs.getSelectedItem()==null?"":String.valueOf(cs.getSelectedItem()); filterCity=("Все города".equals(city))?"":city; filterGoal=goalKeys.get(Math.max(0,gs.getSelectedItemPosition())); filterAgeMin=min; filterAgeMax=max; saveFilters(); d.dismiss(); loadList(); });
        // Once the window exists, its background is made transparent and the scroll view's height
        // is set to 88% of the screen height; on a 2000 px screen that is 1760 px.
        d.setOnShowListener(dlg -> { if(d.getWindow()!=null){ d.getWindow().setBackgroundDrawableResource(android.R.color.transparent); int h=(int)(getResources().getDisplayMetrics().heightPixels*0.88f); ViewGroup.LayoutParams lp=sc.getLayoutParams(); if(lp!=null){lp.height=h;sc.setLayoutParams(lp);} } });
        d.show();
    }
    /**
     * Adds a field caption and a gap to the box; the field view itself is added by the caller.
     */
    private void addFilterField(LinearLayout box,String name,View ignored){ TextView t=Ui.text(this,name,13,Ui.MUTED,true); box.addView(t); box.addView(Ui.gap(this,5)); }
    /**
     * Parses the trimmed text. Any failure, such as empty or non-numeric input, returns the given
     * default.
     */
    private int parseAge(String v,int d){ try{ return Integer.parseInt(v.trim()); }catch(Exception e){ return d; } }
    /**
     * Encodes as UTF-8 for a query string, so spaces become '+'. Null input, or a failure while
     * encoding, yields an empty string.
     */
    private String enc(String s){ try{ return URLEncoder.encode(s==null?"":s,StandardCharsets.UTF_8.name()); }catch(Exception e){ return ""; } }

    /**
     * Chooses a gradient by theme name, with a pink-violet default for any other name. The hero
     * card then sits between the filter bar and the first ad.
     */
    private void addHero() { LinearLayout hero = Ui.flatCard(this, 16); String t=Ui.currentTheme(); if("neon".equals(t)) hero.setBackground(Ui.gradient(Color.rgb(49,19,65), Color.rgb(35,22,70), 24)); else if("dark".equals(t)) hero.setBackground(Ui.gradient(Color.rgb(39,33,53), Color.rgb(32,28,47), 24)); else if("golden".equals(t)) hero.setBackground(Ui.gradient(Color.rgb(255,247,220), Color.rgb(250,237,205), 24)); else if("coral".equals(t)) hero.setBackground(Ui.gradient(Color.rgb(255,238,240), Color.rgb(255,245,235), 24)); else if("emerald".equals(t)) hero.setBackground(Ui.gradient(Color.rgb(230,249,240), Color.rgb(238,248,255), 24)); else hero.setBackground(Ui.gradient(Color.rgb(255,239,248), Color.rgb(239,236,255), 24)); TextView title = Ui.text(this, "✨ Найди человека для общения", 18, Ui.TEXT, true); hero.addView(title); hero.addView(Ui.gap(this, 4)); hero.addView(Ui.muted(this, "Свежие объявления LanraLor. Нажми на карточку, чтобы открыть профиль.")); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, 0, 0, Ui.dp(this, 12)); list.addView(hero, lp);
    }

    /**
     * Adds nothing when the ad has no positive user_id or no author object, or when its owner is
     * in the missing-profile set. loadList sees this as an unchanged child count.
     */
    private void addAd(JSONObject x) {
        if (x == null) return;
        int ownerUserId = x.optInt("user_id");
        JSONObject ownerAuthor = x.optJSONObject("author");
        if (ownerUserId < 1 || ownerAuthor == null || isKnownMissingProfile(ownerUserId)) return;
        // user_exists counts only when the key is present, because its default is true. When
        // either deleted flag is set, the owner id is also remembered, so that owner's ads stay
        // hidden on later loads without checking the flags again.
        if ((x.has("user_exists") && !x.optBoolean("user_exists", true)) || x.optBoolean("author_deleted", false) || x.optBoolean("user_deleted", false)) {
            rememberMissingProfile(ownerUserId);
            return;
        }
        // The author name falls back to "Пользователь", and a missing avatar URL becomes an empty
        // string for ImageLoader.
        String name=ownerAuthor.optString("name","Пользователь"); String avatar=ownerAuthor==null?"":ownerAuthor.optString("avatar_url","");
        // VIP ads get a gold border and a higher elevation (5 dp rather than 3).
        boolean vip = x.optBoolean("is_vip"); LinearLayout card=Ui.flatCard(this,15); card.setBackground(Ui.round(Ui.CARD,24,vip?Color.rgb(240,205,112):Ui.BORDER,1)); card.setElevation(Ui.dp(this,vip?5:3));
        // ", age" is added to the name only when age is positive, so an ad without an age shows
        // the bare name.
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL); ImageView av=new ImageView(this); av.setScaleType(ImageView.ScaleType.CENTER_CROP); av.setClipToOutline(true); av.setBackground(Ui.gradient(Color.rgb(255,230,243),Color.rgb(233,229,255),999)); ImageLoader.loadOrHide(av,avatar,false); head.addView(av,new LinearLayout.LayoutParams(Ui.dp(this,58),Ui.dp(this,58))); LinearLayout who=Ui.column(this,0); LinearLayout nameRow=new LinearLayout(this); nameRow.setOrientation(LinearLayout.HORIZONTAL); nameRow.setGravity(Gravity.CENTER_VERTICAL); nameRow.addView(Ui.text(this,name+(x.optInt("age")>0?", "+x.optInt("age"):""),17,Ui.TEXT,true)); if(vip){ LinearLayout.LayoutParams vl=new LinearLayout.LayoutParams(-2,-2); vl.setMargins(Ui.dp(this,6),0,0,0); nameRow.addView(Ui.vipBadge(this),vl); } who.addView(nameRow); who.addView(Ui.gap(this,3)); who.addView(Ui.muted(this,"📍 "+x.optString("city")+", "+x.optString("region"))); LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(0,-2,1); wp.setMargins(Ui.dp(this,11),0,0,0); head.addView(who,wp); card.addView(head);
        // When the ad belongs to the signed-in user, it shows a delete button and the card is not
        // clickable. Other users' ads show a report button, and the whole card opens the owner's
        // profile.
        card.addView(Ui.gap(this,12)); TextView goal=Ui.chip(this,goalLabel(x.optString("goal"))); card.addView(goal,new LinearLayout.LayoutParams(-2,-2)); card.addView(Ui.gap(this,10)); TextView body=Ui.text(this,x.optString("body"),15,Ui.TEXT,false); body.setLineSpacing(0,1.08f); card.addView(body); card.addView(Ui.gap(this,11)); LinearLayout bottom=new LinearLayout(this); bottom.setOrientation(LinearLayout.HORIZONTAL); bottom.setGravity(Gravity.CENTER_VERTICAL); bottom.addView(Ui.text(this,prettyDate(x.optString("created_at")),11,Ui.MUTED,false),new LinearLayout.LayoutParams(0,-2,1)); if(ownerUserId==api.tokens().userId()){Button del=Ui.softButton(this,"Удалить"); del.setTextColor(Color.rgb(206,50,91)); Ui.pressEffect(del); bottom.addView(del,new LinearLayout.LayoutParams(Ui.dp(this,104),Ui.dp(this,42)));del.setOnClickListener(v->confirmDelete(x.optInt("id")));} else {Button report=Ui.softButton(this,"⚑ Жалоба"); report.setTextColor(Color.rgb(164,59,98)); Ui.pressEffect(report); bottom.addView(report,new LinearLayout.LayoutParams(Ui.dp(this,112),Ui.dp(this,42)));report.setOnClickListener(v->reportClassified(x.optInt("id")));} card.addView(bottom); if(ownerUserId!=api.tokens().userId()){ Ui.pressEffect(card); card.setOnClickListener(v->openClassifiedProfile(ownerUserId)); } LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,Ui.dp(this,12)); list.addView(card,lp);
    }

    /**
     * Used by both ad cards and the boost strip. A non-positive id is taken as a deleted profile:
     * a toast is shown and the list reloads instead of opening the profile.
     */
    private void openClassifiedProfile(int userId) {
        if (userId < 1) {
            Ui.toast(this, "Анкета уже удалена. Обновляю объявления…");
            loadList();
            return;
        }
        // The extra opened_from_classifieds goes with the user id, and starting for a result lets
        // a deleted profile come back through onActivityResult.
        Intent intent = new Intent(this, ProfileActivity.class)
                .putExtra("user_id", userId)
                .putExtra("opened_from_classifieds", true);
        startActivityForResult(intent, REQ_CLASSIFIED_PROFILE);
    }

    /**
     * Only results from a profile opened off this screen are handled. A positive
     * profile_missing_user_id is stored, and the reload then hides that user's ads through
     * isKnownMissingProfile.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CLASSIFIED_PROFILE || data == null) return;
        int missingUserId = data.getIntExtra("profile_missing_user_id", 0);
        if (missingUserId > 0) {
            rememberMissingProfile(missingUserId);
            Ui.toast(this, "Эта анкета уже удалена — объявление скрыто.");
            loadList();
        }
    }

    /**
     * Ids below 1 count as missing, so they never render. Ids are stored as decimal strings in a
     * string set.
     */
    private boolean isKnownMissingProfile(int userId) {
        if (userId < 1) return true;
        return getSharedPreferences(PREFS_CLASSIFIEDS, MODE_PRIVATE)
                .getStringSet(PREF_MISSING_USERS, Collections.emptySet())
                .contains(String.valueOf(userId));
    }

    /**
     * Copies the stored set into a new HashSet before adding, because the set returned by
     * getStringSet should not be changed in place. The write happens only when the id was not yet
     * present.
     */
    private void rememberMissingProfile(int userId) {
        if (userId < 1) return;
        SharedPreferences p = getSharedPreferences(PREFS_CLASSIFIEDS, MODE_PRIVATE);
        Set<String> ids = new HashSet<>(p.getStringSet(PREF_MISSING_USERS, Collections.emptySet()));
        if (ids.add(String.valueOf(userId))) p.edit().putStringSet(PREF_MISSING_USERS, ids).apply();
    }

    /**
     * Goal keys without a label are shown raw.
     */
    private String goalLabel(String k){return goals.containsKey(k)?goals.get(k):k;}

    /**
     * The region list is sorted case-insensitively with no "all" entry, and goal keys and labels
     * are kept as parallel lists. The city spinner starts empty and is filled by the region
     * listener.
     */
    private void createDialog(){
        // Falls back to the bundled file when locations is null or empty, and aborts with a toast
        // if that also yields nothing.
        if(locations==null || locations.length()==0) locations=bundledLocations();
        if(locations==null || locations.length()==0){Ui.toast(this,"Не удалось открыть список городов."); return;}
        final List<String> regions=new ArrayList<>(); for(Iterator<String> it=locations.keys();it.hasNext();) regions.add(it.next()); regions.sort((a,b)->a.compareToIgnoreCase(b));
        final List<String> goalKeys=new ArrayList<>(goals.keySet()); final List<String> goalLabels=new ArrayList<>(); for(String k:goalKeys) goalLabels.add(goals.get(k));
        LinearLayout box=Ui.column(this,4); LinearLayout intro=Ui.flatCard(this,12); intro.setBackground(Ui.isDarkTheme()?Ui.gradient(Ui.SOFT_PINK,Ui.SOFT_PURPLE,18):Ui.gradient(Color.rgb(255,241,248),Color.rgb(241,238,255),18)); intro.addView(Ui.text(this,"💌 Новое объявление",17,Ui.TEXT,true)); intro.addView(Ui.gap(this,3)); intro.addView(Ui.muted(this,"Заполни несколько полей — после публикации карточка появится в общей ленте.")); box.addView(intro); box.addView(Ui.gap(this,10));
        final Spinner rs=spinner(regions), ps=spinner(new ArrayList<>()), gs=spinner(goalLabels); final EditText age=Ui.input(this,"Возраст"); age.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); final EditText body=Ui.input(this,"Расскажи, кого хочешь встретить…"); body.setSingleLine(false); body.setMinLines(5); body.setMaxLines(8);
        addField(box,"Регион",rs); addField(box,"Город",ps); addField(box,"Цель знакомства",gs); addField(box,"Возраст",age); addField(box,"Текст объявления",body);
        // Each region choice rebuilds the city list. When the chosen region equals the signed-in
        // user's region, the user's own city is selected if it is listed.
        rs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ public void onItemSelected(AdapterView<?> p,View v,int pos,long id){ if(pos<0||pos>=regions.size()) return; JSONArray arr=locations.optJSONArray(regions.get(pos)); List<String> cities=new ArrayList<>(); if(arr!=null)for(int i=0;i<arr.length();i++){String c=arr.optString(i,"").trim(); if(!c.isEmpty()) cities.add(c);} ps.setAdapter(adapter(cities)); if(me!=null && regions.get(pos).equals(me.optString("region"))){int idx=cities.indexOf(me.optString("city")); if(idx>=0) ps.setSelection(idx);} } public void onNothingSelected(AdapterView<?> p){} });
        // Pre-selects the user's region and age when the profile has loaded. Selecting the region
        // fires the listener above, which then fills and pre-selects the city.
        if(me!=null){int idx=regions.indexOf(me.optString("region")); if(idx>=0)rs.setSelection(idx); int a=me.optInt("age"); if(a>0) age.setText(String.valueOf(a));}

        // Builds the title, field box and Cancel/Publish buttons inside a transparent ScrollView,
        // which becomes the dialog's only view.
        LinearLayout dialogPanel=Ui.column(this,0); dialogPanel.setPadding(Ui.dp(this,18),Ui.dp(this,18),Ui.dp(this,18),Ui.dp(this,8)); dialogPanel.setBackground(Ui.round(Ui.CARD,24,Ui.BORDER,1));
        TextView dialogTitle=Ui.text(this,"Создать объявление",22,Ui.TEXT,true); dialogPanel.addView(dialogTitle); dialogPanel.addView(Ui.gap(this,12)); dialogPanel.addView(box,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout dialogActions=new LinearLayout(this); dialogActions.setOrientation(LinearLayout.HORIZONTAL); dialogActions.setGravity(Gravity.CENTER_VERTICAL); Button cancel=Ui.button(this,"Отмена",false), apply=Ui.button(this,"Опубликовать",true); dialogActions.addView(cancel,new LinearLayout.LayoutParams(0,Ui.dp(this,50),1));
        LinearLayout.LayoutParams pl=new LinearLayout.LayoutParams(0,Ui.dp(this,50),1); pl.setMargins(Ui.dp(this,8),0,0,0); dialogActions.addView(apply,pl);
        dialogPanel.addView(Ui.gap(this,4)); dialogPanel.addView(dialogActions,new LinearLayout.LayoutParams(-1,-2));
        final ScrollView dialogScroll=new ScrollView(this); dialogScroll.setFillViewport(true); dialogScroll.setBackgroundColor(Color.TRANSPARENT); dialogScroll.addView(dialogPanel,new FrameLayout.LayoutParams(-1,-2));
        final AlertDialog d=new AlertDialog.Builder(this).setView(dialogScroll).create(); cancel.setOnClickListener(v->d.dismiss());
        // Checks run in order: selections present, age 18–100, then at least 20 characters of
        // trimmed text; the first failure shows a toast and returns. The button is disabled while
        // the request runs and re-enabled on error. A "pending" status shows a moderation message,
        // and any other success shows the published message; both reload the list.
        apply.setOnClickListener(v->{ if(rs.getSelectedItem()==null||ps.getSelectedItem()==null||gs.getSelectedItemPosition()<0){Ui.toast(this,"Выбери регион, город и цель."); return;} int a=0; try{a=Integer.parseInt(age.getText().toString().trim());}catch(Exception e){} String text=body.getText().toString().trim(); if(a<18||a>100){Ui.toast(this,"Укажи возраст от 18 до 100."); return;} if(text.length()<20){Ui.toast(this,"Добавь немного больше текста — минимум 20 символов."); return;} try{ JSONObject payload=new JSONObject().put("region",rs.getSelectedItem().toString()).put("city",ps.getSelectedItem().toString()).put("age",a).put("goal",goalKeys.get(gs.getSelectedItemPosition())).put("body",text); apply.setEnabled(false); apply.setText("Публикуем…"); api.post("classifieds/create.php",payload,true,new ApiClient.Callback(){public void onSuccess(JSONObject r){d.dismiss(); Ui.toast(ClassifiedsActivity.this,"pending".equals(r.optString("status"))?"Объявление отправлено на модерацию.":"Объявление опубликовано."); loadList();} public void onError(ApiException e){apply.setEnabled(true); apply.setText("Опубликовать"); Ui.errorDialog(ClassifiedsActivity.this,"Объявление",e);}}); }catch(Exception ignored){} });
        // The same sizing as the filter dialog, but capped at 86% of the screen height.
        d.setOnShowListener(dlg -> { if(d.getWindow()!=null){ d.getWindow().setBackgroundDrawableResource(android.R.color.transparent); int maxH=(int)(getResources().getDisplayMetrics().heightPixels*0.86f); ViewGroup.LayoutParams lp=dialogScroll.getLayoutParams(); if(lp!=null){lp.height=maxH;dialogScroll.setLayoutParams(lp);} } });
        d.show();
    }

    /**
     * Adds a caption, then the field at full width, then a gap.
     */
    private void addField(LinearLayout box,String name,View f){ TextView t=Ui.muted(this,name); t.setPadding(Ui.dp(this,4),0,0,Ui.dp(this,4)); box.addView(t); box.addView(f,new LinearLayout.LayoutParams(-1,-2)); box.addView(Ui.gap(this,9)); }
    private Spinner spinner(List<String> values){Spinner s=new Spinner(this); s.setBackground(Ui.round(Ui.CARD,16,Ui.BORDER,1)); s.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8)); s.setAdapter(adapter(values)); return s;}
    /**
     * Both the closed spinner view and each dropdown row get the theme's text and card colors;
     * only the dropdown rows get extra padding.
     */
    private ArrayAdapter<String> adapter(List<String> values){ return new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,values){ @Override public View getView(int pos,View cv,ViewGroup parent){ TextView t=(TextView)super.getView(pos,cv,parent); t.setTextColor(Ui.TEXT); t.setBackgroundColor(Ui.CARD); return t;} @Override public View getDropDownView(int pos,View cv,ViewGroup parent){ TextView t=(TextView)super.getDropDownView(pos,cv,parent); t.setTextColor(Ui.TEXT); t.setBackgroundColor(Ui.CARD); t.setPadding(Ui.dp(ClassifiedsActivity.this,12),Ui.dp(ClassifiedsActivity.this,12),Ui.dp(ClassifiedsActivity.this,12),Ui.dp(ClassifiedsActivity.this,12)); return t;} }; }

    /**
     * Reads the raw resource line by line and joins the lines without separators before parsing.
     * Any read or JSON failure returns null, which the callers check.
     */
    private JSONObject bundledLocations(){ try(InputStream in=getResources().openRawResource(R.raw.locations); BufferedReader reader=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8))){StringBuilder sb=new StringBuilder(); for(String l;(l=reader.readLine())!=null;)sb.append(l); return new JSONObject(sb.toString());}catch(Exception e){return null;} }

    /**
     * Turns the ISO 'T' into a space, drops 'Z' and keeps at most 16 characters, which for
     * ISO-8601 input is the date plus hours and minutes.
     */
    private String prettyDate(String iso){ if(iso==null||iso.isEmpty()) return ""; String s=iso.replace('T',' ').replace("Z",""); return s.length()>16?s.substring(0,16):s; }
    // Child-safety reports share the "sexual" reason key and are tagged in the comment instead.
    private void reportClassified(int id){ final String[] labels={"Спам или реклама","Мошенничество","Оскорбления или травля","Неприемлемый сексуальный контент","Безопасность детей / несовершеннолетних","Запрещённый или опасный контент","Другое"}; final String[] keys={"spam","scam","abuse","sexual","sexual","illegal","other"}; new AlertDialog.Builder(this).setTitle("Причина жалобы").setItems(labels,(dlg,which)->{EditText input=Ui.input(this,"Комментарий (необязательно)"); input.setSingleLine(false); input.setMinLines(3); input.setMaxLines(6); new AlertDialog.Builder(this).setTitle(labels[which]).setView(input).setNegativeButton("Отмена",null).setPositiveButton("Отправить",(a,b)->{try{String comment=input.getText().toString().trim(); if(which==4) comment="[Безопасность детей / несовершеннолетних]"+(comment.isEmpty()?"":" "+comment); api.post("classifieds/report.php",new JSONObject().put("id",id).put("reason",keys[which]).put("comment",comment),true,new ApiClient.Callback(){public void onSuccess(JSONObject r){Ui.toast(ClassifiedsActivity.this,r.optBoolean("already_reported")?"Жалоба уже была отправлена":"Жалоба отправлена модератору");} public void onError(ApiException ex){if(isMissingClassified(ex)){Ui.toast(ClassifiedsActivity.this,"Объявление уже удалено. Обновляю список…"); loadList();} else Ui.errorDialog(ClassifiedsActivity.this,"Жалоба",ex);}});}catch(Exception ignored){}}).show();}).show(); }
    /**
     * The delete request runs only after confirmation. If the ad is already gone, that counts as
     * done: a toast is shown and the list reloads instead of showing an error dialog.
     */
    private void confirmDelete(int id){ Ui.confirmDialog(this,"🗑","Удалить объявление?","Объявление исчезнет из общей ленты.","Удалить",()->{try{api.delete("classifieds/delete.php",new JSONObject().put("id",id),true,new ApiClient.Callback(){public void onSuccess(JSONObject j){Ui.toast(ClassifiedsActivity.this,"Объявление удалено"); loadList();} public void onError(ApiException e){if(isMissingClassified(e)){Ui.toast(ClassifiedsActivity.this,"Объявление уже удалено"); loadList();} else Ui.errorDialog(ClassifiedsActivity.this,"Удаление",e);}});}catch(Exception ignored){}}); }

    /**
     * Tells whether an API error means the ad no longer exists; report and delete both use it to
     * reload instead of showing an error.
     */
    private boolean isMissingClassified(ApiException e) {
        if (e == null) return false;
        // HTTP 404 is enough on its own; otherwise the code and message are lower-cased with
        // Locale.ROOT and searched for "not found" phrases in English or Russian.
        if (e.status == 404) return true;
        String code = e.code == null ? "" : e.code.toLowerCase(Locale.ROOT);
        String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        return code.contains("not_found") || code.contains("classified_not_found")
                || msg.contains("не найден") || msg.contains("not found");
    }
    /**
     * Replaces all content, including the filter bar, with an error card showing the exception
     * message and a retry button that calls loadList again.
     */
    private void showError(ApiException e){ list.removeAllViews(); LinearLayout c=Ui.card(this); c.setGravity(Gravity.CENTER); c.addView(Ui.text(this,"Не удалось загрузить объявления",18,Ui.TEXT,true)); c.addView(Ui.gap(this,6)); c.addView(Ui.muted(this,e.getMessage())); Button r=Ui.button(this,"Повторить",true); c.addView(Ui.gap(this,12)); c.addView(r); r.setOnClickListener(v->loadList()); list.addView(c); }
}
