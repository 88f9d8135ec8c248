/*
 * Exposes Google Play one-time in-app product billing to a Godot game as a plugin: the game calls
 * load_products, buy and recover, and every outcome comes back as a signal emitted on the render
 * thread. Store work is posted to the UI thread through run, which turns an absent activity or any
 * thrown exception into a billing_failed signal for the request. load_products must succeed before
 * buy, because buy only accepts products whose price quote was cached in quotes and rechecks that
 * quote just before launching the flow. Only one purchase can be in flight, tracked by
 * activeRequest together with the account and product it was started for.
 */
package com.alvavo.auth;

import android.app.Activity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RezorBilling extends GodotPlugin {
    /**
     * Built lazily by connected with one purchases listener; onMainDestroy ends and drops it so a
     * later call builds a new one.
     */
    private BillingClient client;
    private boolean connecting;
    private String activeRequest = "", activeAccount = "", activeProduct = "";
    /**
     * Maps product id to quote from the latest successful catalog load; it is cleared on each
     * load, so buy rejects products that dropped out.
     */
    private final Map<String, String> quotes = new HashMap<>();

    public RezorBilling(Godot godot) { super(godot); }
    @Override public String getPluginName() { return "RezorBilling"; }
    @Override public Set<SignalInfo> getPluginSignals() {
        return new HashSet<>(Arrays.asList(
            new SignalInfo("catalog_received", String.class, String.class), new SignalInfo("purchase_updated", String.class),
            new SignalInfo("billing_failed", String.class, String.class), new SignalInfo("recovery_completed")));
    }
    private void signal(String name, Object... args) { getGodot().runOnRenderThread(() -> emitSignal(name, args)); }
    /**
     * Frees the purchase slot only when the failing request is the one in flight, so a refused
     * second buy leaves the first running.
     */
    private void fail(String request, String code) {
        if (request.equals(activeRequest)) activeRequest = "";
        signal("billing_failed", request, code);
    }

    /** Runs the task on the UI thread; any failure is reported for the given request. */
    private void run(final String request, final Runnable task) {
        final Activity activity = getActivity();
        if (activity == null) { fail(request, "store_unavailable"); return; }
        activity.runOnUiThread(() -> {
            try { task.run(); } catch (Exception error) { fail(request, "store_unavailable"); }
        });
    }

    /** Runs the action once the billing client is connected, creating and connecting it when needed. */
    private void connected(final String request, final Runnable action) {
        // The listener is fixed at build time, so it reads activeRequest when a result arrives;
        // failures with no purchase in flight are reported under recovery.
        if (client == null) client = BillingClient.newBuilder(getActivity())
            .setListener((result, purchases) -> run(activeRequest.isEmpty() ? "recovery" : activeRequest, () -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                    for (Purchase purchase : purchases) deliver(purchase);
                else {
                    // A user cancel maps to purchase_cancelled; any other non-OK code, or OK with
                    // a null list, maps to purchase_failed.
                    fail(activeRequest.isEmpty() ? "recovery" : activeRequest,
                        result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ? "purchase_cancelled" : "purchase_failed");
                    // For an already owned item, recover re-queries owned purchases so the
                    // existing one is still delivered.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) recover();
                }
            })).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection().build();
        if (client.isReady()) { action.run(); return; }
        if (connecting) { fail(request, "store_connecting"); return; }
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                run(request, () -> {
                    connecting = false;
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) action.run();
                    else fail(request, "store_unavailable");
                });
            }
            // A disconnect is reported under the fixed id connection, not under a pending request.
            @Override public void onBillingServiceDisconnected() {
                run("connection", () -> { connecting = false; fail("connection", "store_unavailable"); });
            }
        });
    }

    /**
     * Picks the single plain purchase offer: rentals, pre-orders and offers with a non-empty offer
     * id are skipped. For example, a base price plus one discounted offer with an offer id yields
     * the base price, while two plain offers, or none, yield null and the product is left out of
     * the catalog.
     */
    private ProductDetails.OneTimePurchaseOfferDetails offer(ProductDetails details) {
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
        if (offers == null) return null;
        ProductDetails.OneTimePurchaseOfferDetails selected = null;
        for (ProductDetails.OneTimePurchaseOfferDetails offer : offers) {
            if (offer.getRentalDetails() != null || offer.getPreorderDetails() != null
                || (offer.getOfferId() != null && !offer.getOfferId().isEmpty())) continue;
            if (selected != null) return null;
            selected = offer;
        }
        return selected;
    }
    /**
     * Builds the value compared at purchase time, such as USD:990000: followed by the purchase
     * option id for a 0.99 USD price, so a change in currency, price or option is detected.
     */
    private String quote(ProductDetails.OneTimePurchaseOfferDetails offer) {
        return offer.getPriceCurrencyCode() + ":" + offer.getPriceAmountMicros() + ":" + offer.getPurchaseOptionId();
    }

    @UsedByGodot public void load_products(final String productsJson, final String requestId) {
        run(requestId, () -> connected(requestId, () -> {
            try {
                // productsJson must be a JSON array of product id strings; anything else throws
                // and the catch reports store_unavailable.
                JSONArray input = new JSONArray(productsJson); List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (int index = 0; index < input.length(); index++) products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(input.getString(index)).setProductType(BillingClient.ProductType.INAPP).build());
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                    (result, details) -> run(requestId, () -> {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { fail(requestId, "store_unavailable"); return; }
                        try {
                            JSONArray output = new JSONArray(); quotes.clear();
                            for (ProductDetails item : details.getProductDetailsList()) {
                                ProductDetails.OneTimePurchaseOfferDetails offer = offer(item);
                                if (offer == null) continue;
                                quotes.put(item.getProductId(), quote(offer));
                                output.put(new JSONObject().put("product_id", item.getProductId()).put("price", offer.getFormattedPrice()));
                            }
                            signal("catalog_received", requestId, output.toString());
                        } catch (Exception error) { fail(requestId, "store_unavailable"); }
                    }));
            } catch (Exception error) { fail(requestId, "store_unavailable"); }
        }));
    }

    @UsedByGodot public void buy(final String productId, final String accountId, final String requestId) {
        run(requestId, () -> {
            if (!activeRequest.isEmpty()) { fail(requestId, "purchase_busy"); return; }
            // The slot is claimed before connecting; failures reported below under this requestId
            // clear it again through fail.
            activeRequest = requestId; activeAccount = accountId; activeProduct = productId;
            connected(requestId, () -> {
                // The account id must be 64 lowercase hex characters and the product must have a
                // cached quote.
                if (!accountId.matches("[a-f0-9]{64}") || !quotes.containsKey(productId)) { fail(requestId, "product_unavailable"); return; }
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build();
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                    (queryResult, details) -> run(requestId, () -> {
                        if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK || details.getProductDetailsList().size() != 1) { fail(requestId, "product_unavailable"); return; }
                        ProductDetails item = details.getProductDetailsList().get(0); ProductDetails.OneTimePurchaseOfferDetails offer = offer(item);
                        // A fresh quote that differs in currency, micros or option id from the
                        // cached one stops the purchase with price_changed.
                        if (offer == null || !quote(offer).equals(quotes.get(productId))) { fail(requestId, "price_changed"); return; }
                        BillingFlowParams.ProductDetailsParams input = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(item).setOfferToken(offer.getOfferToken()).build();
                        // An OK launch only means the flow opened; the outcome arrives through the
                        // client's purchases listener, and the account id set here is what deliver
                        // matches against.
                        BillingResult launch = client.launchBillingFlow(getActivity(), BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(input)).setObfuscatedAccountId(accountId).build());
                        if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            fail(requestId, "purchase_failed");
                            if (launch.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) recover();
                        }
                    }));
            });
        });
    }

    /**
     * Delivers every owned in-app purchase the store reports, then emits recovery_completed.
     */
    @UsedByGodot public void recover() {
        run("recovery", () -> connected("recovery", () -> client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> run("recovery", () -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { fail("recovery", "store_unavailable"); return; }
                for (Purchase purchase : purchases) deliver(purchase); signal("recovery_completed");
            }))));
    }

    /**
     * Any purchase state other than PURCHASED is reported as pending; billing_account is empty
     * when the purchase has no account identifiers.
     */
    private void deliver(Purchase purchase) {
        try {
            AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
            if (purchase.getProducts().size() != 1) { fail(activeRequest.isEmpty() ? "recovery" : activeRequest, "invalid_purchase"); return; }
            // The slot is freed only when the purchase carries the account and product recorded by
            // buy, so an unrelated recovered purchase leaves the in-flight request waiting.
            if (identifiers != null && activeAccount.equals(identifiers.getObfuscatedAccountId()) && activeProduct.equals(purchase.getProducts().get(0))) activeRequest = "";
            signal("purchase_updated", new JSONObject().put("product_id", purchase.getProducts().get(0))
                .put("purchase_token", purchase.getPurchaseToken()).put("billing_account", identifiers != null ? identifiers.getObfuscatedAccountId() : "")
                .put("state", purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "purchased" : "pending").toString());
        } catch (Exception error) { fail(activeRequest.isEmpty() ? "recovery" : activeRequest, "purchase_failed"); }
    }
    /**
     * Ends the connection and resets state so a later call builds and connects a fresh client.
     */
    @Override public void onMainDestroy() {
        if (client != null) client.endConnection(); client = null; connecting = false;
    }
}
