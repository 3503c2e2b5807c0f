// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;
    private final String message;

    private BillingResult(int code, String message) { this.code = code; this.message = message; }

    public int getResponseCode() { return code; }
    public String getDebugMessage() { return message; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private int code;
        private String message = "";
        public Builder setResponseCode(int v) { code = v; return this; }
        public Builder setDebugMessage(String v) { message = v; return this; }
        public BillingResult build() { return new BillingResult(code, message); }
    }
}
