// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
// Play has no price list here: every product gets one offer whose token names it, at a price of zero.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) { this.productId = productId; }

    public String getProductId() { return productId; }
    public String getName() { return productId; }
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return Collections.singletonList(new OneTimePurchaseOfferDetails("offer:" + productId)); }

    public static final class OneTimePurchaseOfferDetails {
        private final String offerToken;
        OneTimePurchaseOfferDetails(String offerToken) { this.offerToken = offerToken; }
        public String getFormattedPrice() { return "0 ₽"; }
        public String getOfferToken() { return offerToken; }
    }
}
