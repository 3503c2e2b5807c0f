// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
// Built from its JSON (productIds, purchaseToken, orderId, purchaseState as one of PurchaseState's values).
// Only a test hands one in: the stand-in's store never takes a payment.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() {}
    }

    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException { json = new JSONObject(originalJson); }

    public List<String> getProducts() {
        List<String> ids = new ArrayList<>();
        JSONArray a = json.optJSONArray("productIds");
        if (a != null) for (int i = 0; i < a.length(); i++) ids.add(a.optString(i));
        return ids;
    }

    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public String getOrderId() { return json.has("orderId") ? json.optString("orderId") : null; }
}
