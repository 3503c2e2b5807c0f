package com.lanralor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanralor.stubs.Backend;
import com.lanralor.stubs.KeystoreStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Backend stand-in on a free loopback port, the keystore stand-in registered, and helpers that act as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected Backend backend;

    @Before public void startBackend() throws Exception { KeystoreStandIn.register(); useBackend(false); }
    @After public void stopBackend() { if (backend != null) backend.stop(); }

    protected void useBackend(boolean maintenance) throws Exception {
        if (backend != null) backend.stop();
        backend = Backend.start(0, maintenance);
        System.setProperty("lanralor.api", backend.apiUrl());
    }

    protected ApiClient api() { return LoveSpaceApp.get().api(); }

    /** Runs the main looper until every API call has answered and its callback has run. */
    protected void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ApiClient.POOL;
        long end = System.nanoTime() + 15_000_000_000L; int quiet = 0;
        while (quiet < 3 && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds (background work outside the API pool, such as image loads). */
    protected void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("condition not reached");
            settle();
        }
    }

    /** Signs in as AuthActivity does on success and returns the user's id. */
    protected int signIn(String email, String password) throws Exception {
        JSONObject[] out = new JSONObject[1];
        api().post("auth/login.php", new JSONObject().put("email", email).put("password", password), false, new ApiClient.Callback() {
            public void onSuccess(JSONObject r) { api().tokens().save(r.optJSONObject("tokens")); api().tokens().saveUser(r.optJSONObject("user")); out[0] = r; }
            public void onError(ApiException e) { throw new AssertionError(e.getMessage()); }
        });
        settle();
        return out[0].getJSONObject("user").getInt("id");
    }

    protected int signInAnna() throws Exception { return signIn("anna@example.com", "anna-password-1"); }

    /** Calls the API as the signed-in user and returns the answer (an error answer as {"error_status":..}). */
    protected JSONObject call(String method, String path, JSONObject body) throws Exception {
        JSONObject[] out = new JSONObject[1];
        ApiClient.Callback cb = new ApiClient.Callback() {
            public void onSuccess(JSONObject r) { out[0] = r; }
            public void onError(ApiException e) { try { out[0] = new JSONObject().put("error_status", e.status).put("code", e.code).put("error", e.getMessage()); } catch (Exception x) { throw new AssertionError(x); } }
        };
        if (method.equals("GET")) api().get(path, true, cb); else if (method.equals("POST")) api().post(path, body, true, cb); else api().delete(path, body, true, cb);
        settle();
        return out[0];
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent == null ? new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type) : intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup();
        settle();
        return c.get();
    }

    protected static List<View> views(View root) {
        List<View> out = new ArrayList<>(); out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    protected static String texts(View root) {
        StringBuilder b = new StringBuilder();
        for (View v : views(root)) if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append(" | ");
        return b.toString();
    }

    protected static String texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    /** The shown TextView (buttons included) whose text is the label, else the first whose text or hint contains it. */
    protected static TextView find(View root, String label) {
        for (View v : views(root)) if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(label)) return (TextView) v;
        for (View v : views(root)) if (v instanceof TextView && v.isShown() && (((TextView) v).getText().toString().contains(label) || String.valueOf(((TextView) v).getHint()).contains(label))) return (TextView) v;
        throw new AssertionError("no view with \"" + label + "\" in: " + texts(root));
    }

    protected static android.widget.EditText field(View root, String hint) {
        for (View v : views(root)) if (v instanceof android.widget.EditText && v.isShown() && String.valueOf(((android.widget.EditText) v).getHint()).contains(hint)) return (android.widget.EditText) v;
        throw new AssertionError("no field \"" + hint + "\"");
    }

    /** The view around a text that listens for clicks, such as the card an ad or a chat row sits in. */
    protected static View clickable(View v) {
        View target = v;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        return target.hasOnClickListeners() ? target : v;
    }

    /** Clicks the labelled view, or the nearest ancestor that listens for clicks (a card or cell around a text). */
    protected static void tap(View v) { clickable(v).performClick(); }

    protected static TextView find(Activity a, String label) { return find(a.getWindow().getDecorView(), label); }

    protected void click(Activity a, String label) { tap(find(a, label)); settle(); }

    protected static View dialogRoot() { Dialog d = ShadowDialog.getLatestDialog(); return d.getWindow().getDecorView(); }

    protected void clickInDialog(String label) { tap(find(dialogRoot(), label)); settle(); }
}
