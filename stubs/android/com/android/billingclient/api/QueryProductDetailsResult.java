// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> details;

    QueryProductDetailsResult(List<ProductDetails> details) { this.details = details; }

    public List<ProductDetails> getProductDetailsList() { return details; }
}
