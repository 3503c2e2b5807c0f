/*
 * Connects to Google Play Billing as soon as it is constructed, and on a successful connection
 * both loads the product list from the app's server and restores already owned in-app purchases.
 * Server catalog entries (id, title, kind) fill the title and kind maps and drive a Play product
 * details query, whose results become ProductView entries that buy() launches the billing flow
 * with. Purchases from the flow and from restore both pass through handlePurchase, which reports
 * pending ones and sends completed ones to the server for verification. Every outcome reaches the
 * caller only through Listener callbacks.
 */
package com.lanralor.app;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Обёртка Google Play Billing. */
public final class BillingManager implements PurchasesUpdatedListener {
    /**
     * Callbacks receive ready-to-show Russian messages; onCatalog gets an availability flag
     * together with the products, and onPurchaseGranted gets the server's verification response as
     * is.
     */
    public interface Listener {
        void onCatalog(boolean available, Map<String, ProductView> products, String message);
        void onPurchasePending(String productId);
        void onPurchaseGranted(JSONObject response);
        void onBillingError(String message);
    }

    /**
     * Joins the server's title and kind for a product with Play's details and the single one-time
     * offer used for buying it.
     */
    public static final class ProductView {
        public final String id;
        public final String title;
        public final String kind;
        public final ProductDetails details;
        public final ProductDetails.OneTimePurchaseOfferDetails offer;
        ProductView(String id, String title, String kind, ProductDetails details, ProductDetails.OneTimePurchaseOfferDetails offer) {
            this.id = id; this.title = title; this.kind = kind; this.details = details; this.offer = offer;
        }
        /**
         * Returns an empty string instead of failing when the view has no offer.
         */
        public String price() { return offer == null ? "" : offer.getFormattedPrice(); }
    }

    private final Activity activity;
    private final ApiClient api;
    private final BillingClient client;
    private final Listener listener;
    /**
     * Keyed by product id in the order Play returned the details; rebuilt only after a successful
     * details query.
     */
    private final LinkedHashMap<String, ProductView> products = new LinkedHashMap<>();
    /**
     * Titles and kinds come from the server catalog, are cleared on each catalog load and are
     * looked up by id when Play details arrive.
     */
    private final LinkedHashMap<String, String> titles = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> kinds = new LinkedHashMap<>();
    private String accountTag = "";
    /**
     * The catalog is reported as available only when the server says purchase verification is set
     * up.
     */
    private boolean serverReady = false;
    private boolean connected = false;

    public BillingManager(Activity activity, ApiClient api, Listener listener) {
        this.activity = activity;
        this.api = api;
        this.listener = listener;
        // Registering this object as the purchases listener routes billing flow results to
        // onPurchasesUpdated; pending one-time purchases must be enabled or PENDING states never
        // arrive.
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        // Connecting from the constructor starts the catalog load and purchase restore at once, so
        // the listener must already be able to take callbacks.
        connect();
    }

    private void connect() {
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                connected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // Both calls are asynchronous and run independently; restore does not wait for the
                // catalog.
                if (connected) { loadServerCatalog(); restorePurchases(); }
                else listener.onCatalog(false, Collections.emptyMap(), "Google Play Billing недоступен: " + result.getDebugMessage());
            }
            @Override public void onBillingServiceDisconnected() { connected = false; }
        });
    }

    /**
     * When the client is not ready a new connection is started instead, and its successful setup
     * reloads the catalog and also restores purchases.
     */
    public void refreshCatalog() { if (client.isReady()) loadServerCatalog(); else connect(); }

    private void loadServerCatalog() {
        api.get("play_billing/catalog.php", true, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) {
                accountTag = json.optString("account_tag", "");
                serverReady = json.optBoolean("server_ready", false);
                titles.clear();
                kinds.clear();
                JSONArray raw = json.optJSONArray("products");
                List<QueryProductDetailsParams.Product> request = new ArrayList<>();
                if (raw != null) {
                    for (int i = 0; i < raw.length(); i++) {
                        JSONObject item = raw.optJSONObject(i);
                        if (item == null) continue;
                        // Ids are trimmed and blank ones skipped; a missing title falls back to
                        // the id itself.
                        String id = item.optString("id", "").trim();
                        if (id.isEmpty()) continue;
                        titles.put(id, item.optString("title", id));
                        kinds.put(id, item.optString("kind", ""));
                        request.add(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
                    }
                }
                // With no usable ids Play is never queried and the catalog is reported
                // unavailable.
                if (request.isEmpty()) { listener.onCatalog(false, Collections.emptyMap(), "На сервере не настроены товары Google Play."); return; }
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(request).build();
                // The details query is asynchronous; its result is handled in
                // handleProductDetails.
                client.queryProductDetailsAsync(params, (billingResult, result) -> handleProductDetails(billingResult, result));
            }
            @Override public void onError(ApiException e) { listener.onCatalog(false, Collections.emptyMap(), e.getMessage()); }
        });
    }

    private void handleProductDetails(BillingResult billingResult, QueryProductDetailsResult result) {
        // On a failed query the previous products map is left untouched, so buy() can still use
        // entries from an earlier successful load.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onCatalog(false, Collections.emptyMap(), "Google Play не вернул товары: " + billingResult.getDebugMessage());
            return;
        }
        // Cleared only after an OK result, so products that Play no longer returns disappear from
        // the map.
        products.clear();
        for (ProductDetails details : result.getProductDetailsList()) {
            List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
            // Only the first one-time offer is used; products without any offer are left out and
            // buy() later rejects their ids.
            ProductDetails.OneTimePurchaseOfferDetails offer = offers == null || offers.isEmpty() ? null : offers.get(0);
            if (offer == null) continue;
            // The server title wins over Play's product name, and the kind defaults to an empty
            // string.
            products.put(details.getProductId(), new ProductView(details.getProductId(), titles.getOrDefault(details.getProductId(), details.getName()), kinds.getOrDefault(details.getProductId(), ""), details, offer));
        }
        String message;
        // Messages are checked in priority order: a server that is not ready outranks an empty
        // product list, so found products still yield the setup warning.
        if (!serverReady) message = "Товары Google Play найдены, но на сервер ещё не загружен Service Account JSON для проверки покупок.";
        else if (products.isEmpty()) message = "Создай и активируй товары в Google Play Console, затем установи приложение из тестового трека Google Play.";
        else message = "Оплата проходит через Google Play. После успешной покупки услуга начисляется сервером автоматически.";
        // Available only when both conditions hold; the listener gets a copy of the map, so
        // changes it makes do not reach buy().
        listener.onCatalog(serverReady && !products.isEmpty(), new LinkedHashMap<>(products), message);
    }

    public ProductView product(String id) { return products.get(id); }

    public void buy(String productId) {
        ProductView product = products.get(productId);
        // Only ids present in the last successful details load can be bought.
        if (product == null || product.offer == null) {
            listener.onBillingError("Товар пока недоступен в Google Play: " + productId);
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product.details)
                .setOfferToken(product.offer.getOfferToken());
        BillingFlowParams.Builder flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(detailsParams.build()));
        if (!accountTag.isEmpty()) flow.setObfuscatedAccountId(accountTag);
        // The launch result only says whether the flow started; the purchase outcome arrives later
        // in onPurchasesUpdated.
        BillingResult result = client.launchBillingFlow(activity, flow.build());
        // A cancellation by the user is not treated as an error.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onBillingError(result.getDebugMessage());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An OK result with a null purchase list falls through to the error branch below, since
        // its code is not USER_CANCELED.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) handlePurchase(purchase);
            return;
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onBillingError("Ошибка оплаты Google Play: " + result.getDebugMessage());
        }
    }

    /**
     * Runs after each successful connection, so every purchase Play still lists as owned is sent
     * to the server again for verification.
     */
    private void restorePurchases() {
        if (!client.isReady()) return;
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) for (Purchase purchase : purchases) handlePurchase(purchase);
        });
    }

    private void handlePurchase(Purchase purchase) {
        List<String> ids = purchase.getProducts();
        if (ids == null || ids.isEmpty()) return;
        // A pending purchase is reported under its first product id only, and nothing is sent to
        // the server for it.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) { listener.onPurchasePending(ids.get(0)); return; }
        // States other than PENDING and PURCHASED are ignored.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        // One verification request is sent per product in the purchase, all with the same token; a
        // null order id is sent as an empty string.
        for (String productId : ids) verifyOnServer(productId, purchase.getPurchaseToken(), purchase.getOrderId() == null ? "" : purchase.getOrderId());
    }

    private void verifyOnServer(String productId, String purchaseToken, String orderId) {
        try {
            // JSONObject.put can throw JSONException, which the outer catch turns into a generic
            // error.
            JSONObject payload = new JSONObject()
                    .put("product_id", productId)
                    .put("purchase_token", purchaseToken)
                    .put("order_id", orderId);
            api.post("play_billing/verify.php", payload, true, new ApiClient.Callback() {
                // The server's response is handed to the listener unchanged; granting the service
                // is left to the server.
                @Override public void onSuccess(JSONObject json) { listener.onPurchaseGranted(json); }
                @Override public void onError(ApiException e) {
                    listener.onBillingError("Покупка оплачена, но сервер пока не смог её подтвердить: " + e.getMessage() + ". Открой экран оплаты ещё раз — проверка повторится автоматически.");
                }
            });
        } catch (Exception e) { listener.onBillingError("Не удалось отправить покупку на проверку."); }
    }

    /**
     * Errors while closing the billing connection are ignored.
     */
    public void close() { try { client.endConnection(); } catch (Exception ignored) { } }
}
