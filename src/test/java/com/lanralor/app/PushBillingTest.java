/*
 * Checks three pieces against the Robolectric application. The first is TokenStore's encrypted
 * storage in lsh_auth. The second is PushManager's registration and its status in lsh_push. The
 * third is BillingManager's flow of catalog, buy and server verification. The billing test records
 * every listener callback as one string, so the order of the callbacks is asserted as a list.
 */
package com.lanralor.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** Encrypted token storage, push registration and Play billing against the stand-ins. */
public class PushBillingTest extends Harness {
    @Test public void tokensAreStoredEncryptedAndACorruptValueReadsAsNone() throws Exception {
        TokenStore store = new TokenStore(org.robolectric.RuntimeEnvironment.getApplication());
        store.save(new JSONObject().put("access_token", "access-123").put("refresh_token", "refresh-456"));
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("lsh_auth", Context.MODE_PRIVATE);
        // The stored preference must not contain the plain token.
        assertFalse(prefs.getString("access_token", "").contains("access-123"));
        assertEquals("access-123", store.access());
        // A new TokenStore instance reads the same values back, so nothing depends on state held
        // in memory.
        assertEquals("refresh-456", new TokenStore(org.robolectric.RuntimeEnvironment.getApplication()).refresh());
        // A refresh value that TokenStore did not write must read back as empty rather than throw,
        // and hasRefresh turns false.
        prefs.edit().putString("refresh_token", "AAAADGJyb2tlbg==").apply();
        assertEquals("", store.refresh());
        assertFalse(store.hasRefresh());
    }

    @Test public void syncRegistersTheTokenOnlyWithASession() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Without a session, sync saves no token.
        PushManager.sync(app);
        settle();
        assertFalse(PushManager.hasSavedToken(app));
        signInAnna();
        PushManager.sync(app);
        settle();
        String first = app.getSharedPreferences("lsh_push", Context.MODE_PRIVATE).getString("fcm_token", "");
        assertEquals(Integer.valueOf(1), backend.pushTokenOwner(first));
        // After a successful registration the last success time is set and the error is empty. The
        // shown suffix begins with an ellipsis.
        assertTrue(PushManager.lastOkAt(app) > 0);
        assertEquals("", PushManager.lastError(app));
        assertTrue(PushManager.tokenSuffix(app).startsWith("…"));
    }

    /**
     * Records each BillingManager callback as one string and keeps the last catalog map for the
     * key and title checks.
     */
    private static final class Recorder implements BillingManager.Listener {
        final List<String> events = new ArrayList<>(); Map<String, BillingManager.ProductView> products;
        public void onCatalog(boolean available, Map<String, BillingManager.ProductView> p, String message) { products = p; events.add("catalog " + available); }
        public void onPurchasePending(String productId) { events.add("pending " + productId); }
        public void onPurchaseGranted(JSONObject response) { events.add("granted " + response.optString("kind")); }
        public void onBillingError(String message) { events.add("error " + message); }
    }

    @Test public void catalogBuyAndAPurchaseVerifiedOnTheServer() throws Exception {
        signInAnna();
        Recorder r = new Recorder();
        // The manager needs an activity, and BlocksActivity serves only as that.
        BillingManager billing = new BillingManager(launch(BlocksActivity.class, null), api(), r);
        settle();
        assertEquals(Arrays.asList("catalog true"), r.events);
        // The catalog map keeps the order vip_month, boost_day, gift_rose.
        assertEquals(Arrays.asList("vip_month", "boost_day", "gift_rose"), new ArrayList<>(r.products.keySet()));
        assertEquals("VIP на месяц", r.products.get("vip_month").title);
        // buy() reports the BILLING_UNAVAILABLE debug message as a billing error, which becomes
        // event 1.
        billing.buy("vip_month");
        assertEquals("error Оплата через Google Play на этом устройстве недоступна.", r.events.get(1));
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // purchaseState 2 is reported as pending. A purchased token that the backend has not
        // marked paid fails verification, so is_vip stays false and the long error event is
        // recorded.
        billing.onPurchasesUpdated(ok, Arrays.asList(new Purchase("{\"productIds\":[\"boost_day\"],\"purchaseToken\":\"t-1\",\"purchaseState\":2}", "")));
        billing.onPurchasesUpdated(ok, Arrays.asList(new Purchase("{\"productIds\":[\"vip_month\"],\"purchaseToken\":\"made-up\",\"purchaseState\":1}", "")));
        settle();
        assertFalse(call("GET", "me/index.php", null).getJSONObject("user").getBoolean("is_vip"));
        // Once t-2 is marked paid, the next purchase is verified and granted with kind vip, which
        // makes is_vip true.
        backend.paidTokens.add("t-2");
        billing.onPurchasesUpdated(ok, Arrays.asList(new Purchase("{\"productIds\":[\"vip_month\"],\"purchaseToken\":\"t-2\",\"orderId\":\"GPA.1\",\"purchaseState\":1}", "")));
        settle();
        assertEquals(Arrays.asList("pending boost_day", "error Покупка оплачена, но сервер пока не смог её подтвердить: Google Play не подтвердил оплату этой покупки. Открой экран оплаты ещё раз — проверка повторится автоматически.", "granted vip"), r.events.subList(2, 5));
        assertTrue(call("GET", "me/index.php", null).getJSONObject("user").getBoolean("is_vip"));
        billing.close();
    }
}
