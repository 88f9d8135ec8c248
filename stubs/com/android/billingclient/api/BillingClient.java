// Stand-in for Google Play Billing's BillingClient: a store on this device. Its catalog starts
// empty and its caller fills it; it answers unpaid, so a purchase flow ends cancelled unless a
// test's own call asks it to complete the next purchase. Answers come on the main thread after
// the call returns, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {
    private static final Map<String, ProductDetails> CATALOG = new LinkedHashMap<>();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static boolean completeNext;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /** Puts a product into the store's catalog, or replaces it. */
    public static synchronized void putProduct(ProductDetails product) { CATALOG.put(product.getProductId(), product); }
    /** For tests alone: the next purchase flow completes as paid. */
    public static synchronized void completeNextPurchase() { completeNext = true; }
    /** Empties the store, as a new device has it. */
    public static synchronized void resetStore() { CATALOG.clear(); OWNED.clear(); completeNext = false; }

    public static Builder newBuilder(Context context) { return new Builder(); }
    public boolean isReady() { return ready; }
    public void endConnection() { ready = false; }

    /**
     * Always answers OK and never calls onBillingServiceDisconnected, where Play Billing can fail
     * setup or drop the connection.
     */
    public void startConnection(BillingClientStateListener state) {
        main.post(() -> { ready = true; state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)); });
    }

    /**
     * Ignores isReady, where Play Billing answers SERVICE_DISCONNECTED without a connection; only
     * INAPP products are returned, and unknown ids are left out with no error.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.products) {
                ProductDetails details = CATALOG.get(product.productId);
                if (details != null && ProductType.INAPP.equals(product.productType)) found.add(details);
            }
        }
        main.post(() -> answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    /**
     * Shows no purchase screen and ignores the activity; it reads only the first product, and the
     * purchase ends cancelled unless completeNextPurchase was called.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        synchronized (BillingClient.class) {
            for (Purchase owned : OWNED) if (owned.getProducts().contains(productId)) return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            if (!completeNext) main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            else {
                completeNext = false;
                Purchase purchase = new Purchase(productId, UUID.randomUUID().toString(), params.obfuscatedAccountId);
                OWNED.add(purchase);
                main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase)));
            }
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        List<Purchase> owned;
        synchronized (BillingClient.class) { owned = new ArrayList<>(OWNED); }
        main.post(() -> answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }
}
