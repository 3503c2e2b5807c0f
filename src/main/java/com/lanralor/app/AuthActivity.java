/*
 * Runs the sign-in and sign-up flow, showing either a saved-session check, a login form or a
 * registration form inside one root layout that each screen clears and rebuilds. With a stored
 * refresh token the activity first asks the server for the current user and only falls back to the
 * login form on error. Both forms pass a local image captcha before any request is sent, disable
 * their submit button while the request runs, and on success store tokens and the user before
 * handing off to the main screen. Registration fills its region and city pickers from a bundled
 * list and then from the server configuration.
 */
package com.lanralor.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthActivity extends Activity {
    /**
     * Shared client; its token store holds the session that this activity saves or clears.
     */
    private ApiClient api;
    /**
     * Root container; showLogin and showRegister each call removeAllViews on it, so only one
     * screen is ever shown.
     */
    private LinearLayout host;
    /**
     * Last server configuration response, set when the registration screen loads it.
     */
    private JSONObject config;

    /**
     * With a refresh token, a loading view stays up until the me request answers: success saves
     * the user and opens the main screen; a 401 clears the stored tokens so the next launch goes
     * straight to login; status 0 shows login with a connection notice; any other error shows
     * login without one.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = LoveSpaceApp.get().api();
        Ui.applySystemBars(this);
        host = Ui.column(this,0); host.setBackgroundColor(Ui.SURFACE); setContentView(host);
        if (api.tokens().hasRefresh()) {
            host.addView(Ui.loading(this,"Проверяем вход…"),new LinearLayout.LayoutParams(-1,-1));
            api.get("me/index.php",true,new ApiClient.Callback(){public void onSuccess(JSONObject r){api.tokens().saveUser(r.optJSONObject("user"));openMain();}public void onError(ApiException e){if(e.status==401)api.tokens().clear();showLogin(e.status==0?"Не удалось проверить соединение. Можно попробовать войти вручную.":null);}});
        } else showLogin(null);
    }


    /**
     * Pairs a captcha image with the field where its code is typed, so verifyCaptcha can reset
     * both together.
     */
    private static final class CaptchaFields {
        final CaptchaView image; final EditText input;
        CaptchaFields(CaptchaView view, EditText field){image=view;input=field;}
    }

    /**
     * Adds the captcha block to the given container and returns its two parts; the input takes
     * digits only and at most 5 of them.
     */
    private CaptchaFields addCaptchaFields(LinearLayout box){
        box.addView(Ui.gap(this,12));
        TextView title=Ui.text(this,"Проверка безопасности",14,Ui.TEXT,true); box.addView(title);
        box.addView(Ui.gap(this,6));
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        CaptchaView image=new CaptchaView(this); row.addView(image,new LinearLayout.LayoutParams(0,Ui.dp(this,72),1));
        Button refresh=Ui.softButton(this,"↻"); refresh.setTextSize(24); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(Ui.dp(this,58),Ui.dp(this,58)); p.setMargins(Ui.dp(this,8),0,0,0); row.addView(refresh,p); box.addView(row,Ui.matchWrap());
        box.addView(Ui.gap(this,7));
        EditText code=Ui.input(this,"Введите 5 цифр с картинки"); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)}); box.addView(code,Ui.matchWrap());
        TextView help=Ui.muted(this,"Капча действует 10 минут. Нажми ↻, чтобы получить новый код."); help.setTextSize(12); box.addView(Ui.gap(this,5)); box.addView(help);
        // The refresh button and a tap on the image do the same thing: new code, empty field, so a
        // stale answer is never left behind.
        refresh.setOnClickListener(v->{image.refresh(); code.setText("");});
        image.setOnClickListener(v->{image.refresh(); code.setText("");});
        return new CaptchaFields(image,code);
    }

    /**
     * A null argument means the form has no captcha and passes. Expiry is checked before the code,
     * and every outcome, success included, refreshes the image and clears the field, so each code
     * is used for a single submission only.
     */
    private boolean verifyCaptcha(CaptchaFields c){
        if(c==null) return true;
        if(c.image.isExpired()){ c.image.refresh(); c.input.setText(""); Ui.toast(this,"Капча устарела. Введи новый код с картинки."); return false; }
        if(!c.image.matches(c.input.getText().toString())){ c.image.refresh(); c.input.setText(""); Ui.toast(this,"Неверный код капчи. Попробуй ещё раз."); return false; }
        c.image.refresh(); c.input.setText(""); return true;
    }

    /**
     * Rebuilds the login screen from scratch; notice, when not null, appears under the subtitle in
     * an orange tone, as after registration or a failed connection check.
     */
    private void showLogin(String notice) {
        host.removeAllViews();
        ScrollView s=new ScrollView(this); LinearLayout box=Ui.column(this,24); box.setGravity(Gravity.CENTER_HORIZONTAL); box.setPadding(Ui.dp(this,24),Ui.dp(this,50),Ui.dp(this,24),Ui.dp(this,28));
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.lanralor_logo); logo.setAdjustViewBounds(true); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); box.addView(logo,new LinearLayout.LayoutParams(Ui.dp(this,245),Ui.dp(this,98)));
        box.addView(Ui.gap(this,8)); TextView sub=Ui.muted(this,"Знакомства, общение и игры в одном приложении"); sub.setGravity(Gravity.CENTER); box.addView(sub);
        if(notice!=null){box.addView(Ui.gap(this,14));TextView n=Ui.muted(this,notice);n.setTextColor(Color.rgb(180,95,45));box.addView(n);}
        box.addView(Ui.gap(this,28));
        LinearLayout card=Ui.card(this); card.addView(Ui.title(this,"Войти")); card.addView(Ui.gap(this,14));
        EditText email=Ui.input(this,"Email"); email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); card.addView(email,Ui.matchWrap()); card.addView(Ui.gap(this,10));
        EditText pass=Ui.password(this,"Пароль"); card.addView(pass,Ui.matchWrap());
        final CaptchaFields loginCaptcha=addCaptchaFields(card);
        card.addView(Ui.gap(this,14));
        Button login=Ui.button(this,"Войти в LanraLor",true);card.addView(login,Ui.matchWrap());card.addView(Ui.gap(this,8));
        Button toReg=Ui.button(this,"Создать аккаунт",false);card.addView(toReg,Ui.matchWrap());card.addView(Ui.gap(this,8));
        Button privacy=Ui.button(this,"Политика конфиденциальности",false);card.addView(privacy,Ui.matchWrap());box.addView(card,Ui.matchWrap());
        privacy.setOnClickListener(v->openPrivacy());
        login.setOnClickListener(v->{
            // The email is trimmed but the password is sent exactly as typed, spaces included.
            String e=email.getText().toString().trim(); String p=pass.getText().toString();
            // Empty fields are rejected before the captcha check, so a missing field does not use
            // up the current captcha code.
            if(e.isEmpty()||p.isEmpty()){Ui.toast(this,"Укажи email и пароль.");return;}
            if(!verifyCaptcha(loginCaptcha)) return;
            // Disabling the button blocks a second request while the first is pending; every
            // failure path below restores the label and re-enables it.
            login.setEnabled(false);login.setText("Входим…");
            try{JSONObject body=new JSONObject();body.put("email",e);body.put("password",p);body.put("device_name",deviceName());body.put("device_id",deviceId());
            // Tokens are saved before the user and before openMain, so the main screen starts with
            // a stored session.
            api.post("auth/login.php",body,false,new ApiClient.Callback(){public void onSuccess(JSONObject r){api.tokens().save(r.optJSONObject("tokens"));api.tokens().saveUser(r.optJSONObject("user"));openMain();}public void onError(ApiException ex){login.setEnabled(true);login.setText("Войти в LanraLor");Ui.errorDialog(AuthActivity.this,"Не удалось войти",ex);}});
            }catch(Exception ex){login.setEnabled(true);login.setText("Войти в LanraLor");}
        });
        toReg.setOnClickListener(v->showRegister());
        s.addView(box);host.addView(s,new LinearLayout.LayoutParams(-1,-1));
    }

    /**
     * Builds the registration form; the spinner labels map by position to API codes in the submit
     * handler, so reordering any label array requires the same change there.
     */
    private void showRegister(){
        host.removeAllViews();ScrollView s=new ScrollView(this);LinearLayout box=Ui.column(this,20);box.addView(Ui.title(this,"Создать аккаунт"));box.addView(Ui.gap(this,12));
        EditText name=Ui.input(this,"Имя"),username=Ui.input(this,"Логин: латиница, цифры, _"),email=Ui.input(this,"Email");email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password=Ui.password(this,"Пароль — минимум 10 символов"),birth=Ui.input(this,"Дата рождения");birth.setFocusable(false);birth.setClickable(true);birth.setOnClickListener(v->showBirthPicker(birth));EditText phone=Ui.input(this,"Телефон (необязательно)");
        Spinner gender=spinner(new String[]{"Мужчина","Женщина","Другое"}),looking=spinner(new String[]{"Ищу девушку","Ищу парня","Ищу пару"}),goal=spinner(new String[]{"Отношения","Общение","Флирт","Дружба","Реальная встреча","Обмен фото/видео","Виртуальный секс","Реальный секс"}),region=spinner(new String[]{"Загрузка регионов…"}),city=spinner(new String[]{"Сначала выбери регион"});
        for(View v:new View[]{name,username,email,password,birth,phone}){box.addView(v,Ui.matchWrap());box.addView(Ui.gap(this,9));}
        box.addView(label("Пол"));box.addView(gender,Ui.matchWrap());box.addView(Ui.gap(this,9));box.addView(label("Регион"));box.addView(region,Ui.matchWrap());box.addView(Ui.gap(this,9));box.addView(label("Город"));box.addView(city,Ui.matchWrap());box.addView(Ui.gap(this,9));box.addView(label("Хочу познакомиться"));box.addView(looking,Ui.matchWrap());box.addView(Ui.gap(this,9));box.addView(label("Цель знакомства"));box.addView(goal,Ui.matchWrap());box.addView(Ui.gap(this,10));
        final CaptchaFields registerCaptcha=addCaptchaFields(box);
        box.addView(Ui.gap(this,12));
        CheckBox agree=new CheckBox(this);agree.setText("Мне исполнилось 18 лет, я принимаю Правила использования и Политику конфиденциальности.");agree.setTextColor(Ui.TEXT);agree.setTextSize(14);agree.setPadding(Ui.dp(this,2),Ui.dp(this,5),Ui.dp(this,2),Ui.dp(this,8));box.addView(agree,Ui.matchWrap());box.addView(Ui.gap(this,8));
        Button create=Ui.button(this,"Зарегистрироваться",true);Button back=Ui.button(this,"У меня уже есть аккаунт",false);Button terms=Ui.button(this,"Правила использования",false);Button privacy=Ui.button(this,"Политика конфиденциальности",false);box.addView(create,Ui.matchWrap());box.addView(Ui.gap(this,8));box.addView(back,Ui.matchWrap());box.addView(Ui.gap(this,8));box.addView(terms,Ui.matchWrap());box.addView(Ui.gap(this,8));box.addView(privacy,Ui.matchWrap());s.addView(box);host.addView(s,new LinearLayout.LayoutParams(-1,-1));
        back.setOnClickListener(v->showLogin(null));terms.setOnClickListener(v->openTerms());privacy.setOnClickListener(v->openPrivacy());
        // Bundled locations fill the spinners first; the server list replaces them when it arrives.
        final List<String> regions=new ArrayList<>();final JSONObject[] locations={null};JSONObject bundled=bundledLocations();if(bundled!=null)applyLocations(bundled,region,city,regions,locations);
        // The server list replaces the bundled one only when it holds at least one region; on
        // failure a toast appears only if the bundled list also left the regions empty.
        api.get("system/config.php",false,new ApiClient.Callback(){public void onSuccess(JSONObject r){config=r;JSONObject loc=r.optJSONObject("locations");if(loc!=null&&loc.length()>0)applyLocations(loc,region,city,regions,locations);}public void onError(ApiException ex){if(regions.isEmpty())Ui.toast(AuthActivity.this,"Не удалось загрузить список городов: "+ex.getMessage());}});
        create.setOnClickListener(v->{
            if(!agree.isChecked()){Ui.toast(this,"Подтверди 18+ и прими Правила использования и Политику конфиденциальности.");return;}
            // regions stays empty until applyLocations has run with a non-empty object, which
            // keeps the form from being submitted with placeholder spinner text.
            if(regions.isEmpty()||region.getSelectedItem()==null||city.getSelectedItem()==null){Ui.toast(this,"Дождись загрузки регионов и выбери город.");return;}
            if(!verifyCaptcha(registerCaptcha)) return;
            create.setEnabled(false);create.setText("Создаём аккаунт…");
            // Each spinner position indexes a parallel code array, e.g. position 1 of the gender
            // spinner sends "female"; looking_for and dating_goals are sent as arrays holding one
            // value each.
            try{JSONObject body=new JSONObject();body.put("name",name.getText().toString().trim());body.put("username",username.getText().toString().trim());body.put("email",email.getText().toString().trim());body.put("password",password.getText().toString());body.put("birth_date",birthDateForApi(birth));body.put("phone",phone.getText().toString().trim());body.put("gender",new String[]{"male","female","other"}[gender.getSelectedItemPosition()]);body.put("region",region.getSelectedItem().toString());body.put("city",city.getSelectedItem().toString());body.put("looking_for",new JSONArray().put(new String[]{"woman","man","couple"}[looking.getSelectedItemPosition()]));body.put("dating_goals",new JSONArray().put(new String[]{"relationship","chat","flirt","friendship","meeting","media_exchange","virtual_sex","real_sex"}[goal.getSelectedItemPosition()]));body.put("terms_accepted",true);body.put("device_name",deviceName());body.put("device_id",deviceId());
            // When the server asks for email verification no tokens are saved: the button is
            // restored and the user is sent to the login screen with a notice; otherwise tokens
            // and user are saved and the main screen opens.
            api.post("auth/register.php",body,false,new ApiClient.Callback(){public void onSuccess(JSONObject r){if(r.optBoolean("verification_required",false)){create.setEnabled(true);create.setText("Зарегистрироваться");Ui.toast(AuthActivity.this,r.optString("message","Подтверди email."));showLogin("Аккаунт создан. Подтверди email и войди.");return;}api.tokens().save(r.optJSONObject("tokens"));api.tokens().saveUser(r.optJSONObject("user"));openMain();}public void onError(ApiException ex){create.setEnabled(true);create.setText("Зарегистрироваться");Ui.errorDialog(AuthActivity.this,"Регистрация",ex);}});
            }catch(Exception ignored){create.setEnabled(true);create.setText("Зарегистрироваться");}
        });
    }

    /**
     * Reads the raw locations resource into one string, joining lines without separators, and
     * returns null on any read or parse failure, leaving the server list as the only source.
     */
    private JSONObject bundledLocations(){try(InputStream in=getResources().openRawResource(R.raw.locations);BufferedReader r=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8))){StringBuilder b=new StringBuilder();String line;while((line=r.readLine())!=null)b.append(line);return new JSONObject(b.toString());}catch(Exception e){return null;}}

    /**
     * Expects region names as keys and city name arrays as values. Current selections are read
     * before the adapters are replaced so they can be restored: regions are sorted
     * case-insensitively, and choosing a region builds its city list with names trimmed and blanks
     * dropped. If the previous city is in that list it is selected again. The one-element
     * locations array lets the listener see a later replacement. For example, with "Beta" and city
     * "X" chosen from the bundled list, a server list containing both keeps them selected. The
     * last loop checks whatever adapter city holds at this moment, so the listener's own restore
     * still matters.
     */
    private void applyLocations(JSONObject loc,Spinner region,Spinner city,List<String> regions,JSONObject[] locations){if(loc==null||loc.length()==0)return;String savedRegion=region.getSelectedItem()==null?null:region.getSelectedItem().toString();String savedCity=city.getSelectedItem()==null?null:city.getSelectedItem().toString();locations[0]=loc;regions.clear();for(Iterator<String> it=loc.keys();it.hasNext();)regions.add(it.next());java.util.Collections.sort(regions,(a,b)->a.compareToIgnoreCase(b));region.setAdapter(adapter(regions));region.setOnItemSelectedListener(new SimpleItemSelected(){public void selected(int pos){if(pos<0||pos>=regions.size()||locations[0]==null)return;JSONArray a=locations[0].optJSONArray(regions.get(pos));List<String> data=new ArrayList<>();if(a!=null)for(int i=0;i<a.length();i++){String c=a.optString(i,"").trim();if(!c.isEmpty())data.add(c);}city.setAdapter(adapter(data));int kept=data.indexOf(savedCity);if(kept>=0)city.setSelection(kept);}});if(savedRegion!=null){int idx=regions.indexOf(savedRegion);if(idx>=0)region.setSelection(idx);}if(savedCity!=null&&city.getAdapter()!=null){for(int i=0;i<city.getAdapter().getCount();i++)if(savedCity.equals(String.valueOf(city.getAdapter().getItem(i)))){city.setSelection(i);break;}}}

    /**
     * The picker starts 25 years back, or at the date saved in the tag (month minus 1 for
     * Calendar's zero-based months), and its upper limit is today minus 18 years. Picking 5 March
     * 1999 arrives as month 2, so the tag becomes "1999-03-05" and the field shows "05.03.1999";
     * Locale.US keeps ASCII digits in the tag so it matches the pattern birthDateForApi checks.
     */
    private void showBirthPicker(final EditText birth){Calendar c=Calendar.getInstance();c.add(Calendar.YEAR,-25);Object old=birth.getTag();if(old instanceof String){String[] p=((String)old).split("-");if(p.length==3)try{c.set(Integer.parseInt(p[0]),Integer.parseInt(p[1])-1,Integer.parseInt(p[2]));}catch(Exception ignored){}}DatePickerDialog d=new DatePickerDialog(this,(view,year,month,day)->{String iso=String.format(Locale.US,"%04d-%02d-%02d",year,month+1,day);String shown=String.format(Locale.getDefault(),"%02d.%02d.%04d",day,month+1,year);birth.setTag(iso);birth.setText(shown);},c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));Calendar max=Calendar.getInstance();max.add(Calendar.YEAR,-18);d.getDatePicker().setMaxDate(max.getTimeInMillis());d.show();}

    /**
     * Prefers the ISO tag set by the picker; otherwise turns typed "05.03.1999" into "1999-03-05",
     * and any other text, empty included, is sent unchanged.
     */
    private String birthDateForApi(EditText birth){Object tag=birth.getTag();if(tag instanceof String&&((String)tag).matches("\\d{4}-\\d{2}-\\d{2}"))return(String)tag;String text=birth.getText().toString().trim();if(text.matches("\\d{2}\\.\\d{2}\\.\\d{4}")){String[] p=text.split("\\.");return p[2]+"-"+p[1]+"-"+p[0];}return text;}

    /**
     * Opens the page in an external viewer; the catch covers devices with no app for the intent
     * and shows a toast.
     */
    private void openTerms(){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://dating-app.example/terms")));}catch(Exception e){Ui.toast(this,"Не удалось открыть правила использования.");}}
    private void openPrivacy(){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://dating-app.example/privacy")));}catch(Exception e){Ui.toast(this,"Не удалось открыть политику конфиденциальности.");}}

    /**
     * The shared adapter repaints both the closed spinner and its dropdown rows in the app's text
     * and card colours; deviceId is the platform ANDROID_ID and deviceName is the manufacturer and
     * model joined by a space and trimmed, both sent with login and registration.
     */
    private TextView label(String s){TextView t=Ui.muted(this,s);t.setPadding(Ui.dp(this,4),0,0,Ui.dp(this,4));return t;}private Spinner spinner(String[] values){Spinner s=new Spinner(this);s.setBackground(Ui.round(Ui.CARD,15,Ui.BORDER,1));s.setPadding(Ui.dp(this,10),Ui.dp(this,6),Ui.dp(this,10),Ui.dp(this,6));s.setAdapter(adapter(Arrays.asList(values)));return s;}private ArrayAdapter<String> adapter(List<String> values){return new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,values){@Override public View getView(int position,View convertView,ViewGroup parent){TextView t=(TextView)super.getView(position,convertView,parent);t.setTextColor(Ui.TEXT);t.setBackgroundColor(Ui.CARD);return t;}@Override public View getDropDownView(int position,View convertView,ViewGroup parent){TextView t=(TextView)super.getDropDownView(position,convertView,parent);t.setTextColor(Ui.TEXT);t.setBackgroundColor(Ui.CARD);t.setPadding(Ui.dp(AuthActivity.this,12),Ui.dp(AuthActivity.this,12),Ui.dp(AuthActivity.this,12),Ui.dp(AuthActivity.this,12));return t;}};}private ArrayAdapter<String> adapter(String[] values){return adapter(Arrays.asList(values));}private String deviceId(){return Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);}private String deviceName(){return(Build.MANUFACTURER+" "+Build.MODEL).trim();}
    /**
     * Copies the notification extras to the main screen only when the launching intent set
     * open_notification_route, then finishes so that Back does not return to the auth screens.
     */
    private void openMain(){PushManager.sync(this);Intent i=new Intent(this,MainActivity.class);if(getIntent()!=null&&getIntent().getBooleanExtra("open_notification_route",false)){i.putExtra("open_notification_route",true);i.putExtra("notification_link",getIntent().getStringExtra("notification_link"));i.putExtra("notification_type",getIntent().getStringExtra("notification_type"));i.putExtra("notification_id",getIntent().getStringExtra("notification_id"));}startActivity(i);finish();}
    /**
     * Turns the two-method selection listener into one callback that receives the position;
     * onNothingSelected does nothing.
     */
    private abstract class SimpleItemSelected implements AdapterView.OnItemSelectedListener{public abstract void selected(int position);public void onItemSelected(AdapterView<?> parent,View view,int position,long id){selected(position);}public void onNothingSelected(AdapterView<?> parent){}}
}
