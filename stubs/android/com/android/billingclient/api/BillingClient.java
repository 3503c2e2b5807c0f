// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
// Connects at once and lists every requested in-app product with one one-time offer, but can take no payment:
// launchBillingFlow always answers BILLING_UNAVAILABLE (unpaid) and queryPurchasesAsync finds no purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        private ProductType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private Builder() {}
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        /**
         * Builds even if enablePendingPurchases was never called, while the real library's build
         * throws IllegalArgumentException in that case.
         */
        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient();
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient() {}

    public static Builder newBuilder(Context context) { return new Builder(); }

    private static BillingResult result(int code, String message) { return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build(); }

    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> { ready = true; listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")); });
    }

    public boolean isReady() { return ready; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products()) {
            // A subscription query gets no details here, while the real library returns configured
            // subscriptions.
            if (ProductType.INAPP.equals(p.type())) found.add(new ProductDetails(p.id()));
        }
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(BillingResponseCode.BILLING_UNAVAILABLE, "Оплата через Google Play на этом устройстве недоступна.");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), Collections.emptyList()));
    }

    public void endConnection() { ready = false; }
}
