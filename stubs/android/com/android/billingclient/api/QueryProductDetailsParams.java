// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Product.build keeps a null id or type here, whereas Play Billing's Product builder throws
 * IllegalArgumentException when either is missing.
 */
public final class QueryProductDetailsParams {
    private final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    List<Product> products() { return products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products = new ArrayList<>();
        public Builder setProductList(List<Product> list) { products = new ArrayList<>(list); return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        private final String id, type;
        private Product(String id, String type) { this.id = id; this.type = type; }
        String id() { return id; }
        String type() { return type; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id, type;
            public Builder setProductId(String v) { id = v; return this; }
            public Builder setProductType(String v) { type = v; return this; }
            public Product build() { return new Product(id, type); }
        }
    }
}
