/*
 * Drives the RezorBilling plugin through GodotHost against the billing test store and checks the
 * exact signals it prints. Each test begins with two EUR products, gems at 1_990_000 micros and
 * coins at 990_000. load_products must come before buy. A buy completes only after
 * BillingClient.completeNextPurchase; otherwise it ends as purchase_cancelled.
 */
package com.alvavo.auth;

import static org.junit.Assert.assertEquals;

import com.alvavo.GodotHost;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RezorBillingTest {
    /**
     * A 64-character lowercase hex billing account, 32 times "ab"; the buy with "ABC" shows that a
     * malformed account is refused.
     */
    private static final String ACCOUNT = "ab".repeat(32);
    private final GodotHost host = new GodotHost();

    @Before public void start() throws Exception {
        host.start();
        // 1_990_000 micros is 1.99 in whole units, which matches the formatted price.
        host.step("store_product", "gems", "EUR", 1_990_000, "€1.99");
        host.step("store_product", "coins", "EUR", 990_000, "€0.99");
    }

    /**
     * Only offers with no rental, no preorder and no offer id are listed. The catalog therefore
     * keeps gems and coins in request order and drops the other three, and an argument that is not
     * a JSON list answers store_unavailable with its request id.
     */
    @Test public void catalogListsPlainOffersAndLeavesOutTheOthers() throws Exception {
        OneTimePurchaseOfferDetails rental = offer("EUR", 1, null, new OneTimePurchaseOfferDetails.RentalDetails(), null);
        OneTimePurchaseOfferDetails preorder = offer("EUR", 1, null, null, new OneTimePurchaseOfferDetails.PreorderDetails());
        BillingClient.putProduct(new ProductDetails("rental", List.of(rental)));
        BillingClient.putProduct(new ProductDetails("preorder", List.of(preorder)));
        BillingClient.putProduct(new ProductDetails("discount", List.of(offer("EUR", 1, "spring", null, null))));
        host.step("RezorBilling", "load_products", "[\"gems\",\"coins\",\"rental\",\"preorder\",\"discount\"]", "c1");
        host.step("RezorBilling", "load_products", "not a list", "c2");
        assertEquals(List.of(
            "signal RezorBilling.catalog_received [\"c1\",\"[{\\\"product_id\\\":\\\"gems\\\",\\\"price\\\":\\\"€1.99\\\"},{\\\"product_id\\\":\\\"coins\\\",\\\"price\\\":\\\"€0.99\\\"}]\"]",
            "signal RezorBilling.billing_failed [\"c2\",\"store_unavailable\"]"), host.output);
    }

    @Test public void purchaseIsCancelledUnpaidAndCompletesOnlyWhenTheStoreIsTold() throws Exception {
        host.step("RezorBilling", "load_products", "[\"gems\"]", "c1");
        host.output.clear();
        // No purchase is armed yet, so b1 ends cancelled without payment.
        host.step("RezorBilling", "buy", "gems", ACCOUNT, "b1");
        BillingClient.completeNextPurchase();
        host.step("RezorBilling", "buy", "gems", ACCOUNT, "b2");
        assertEquals("signal RezorBilling.billing_failed [\"b1\",\"purchase_cancelled\"]", host.output.get(0));
        // The purchase arrives as a JSON string in the first signal argument, and its token is
        // asserted to be 36 characters long.
        JSONObject purchase = new JSONObject(host.signal(1, "RezorBilling.purchase_updated").getString(0));
        assertEquals("gems", purchase.getString("product_id"));
        assertEquals(ACCOUNT, purchase.getString("billing_account"));
        assertEquals("purchased", purchase.getString("state"));
        assertEquals(36, purchase.getString("purchase_token").length());
        // Exactly two lines: the completed buy prints nothing beyond its purchase_updated.
        assertEquals(2, host.output.size());
    }

    @Test public void purchaseRulesRefuseBusyUnknownMalformedChangedAndRecoverOwned() throws Exception {
        host.step("RezorBilling", "load_products", "[\"gems\",\"coins\"]", "c1");
        host.output.clear();
        // call skips settle, so b2 arrives while b1 is still open and is refused as purchase_busy
        // before b1 is cancelled.
        host.call("RezorBilling", "buy", "gems", ACCOUNT, "b1");
        host.call("RezorBilling", "buy", "coins", ACCOUNT, "b2");
        host.settle();
        host.step("RezorBilling", "buy", "unknown", ACCOUNT, "b3");
        host.step("RezorBilling", "buy", "gems", "ABC", "b4");
        // Re-listing gems at 2_490_000 micros after load_products makes the next gems buy fail as
        // price_changed against the loaded price.
        host.step("store_product", "gems", "EUR", 2_490_000, "€2.49");
        host.step("RezorBilling", "buy", "gems", ACCOUNT, "b5");
        BillingClient.completeNextPurchase();
        // b6 completes coins; b7 then finds coins already owned, fails as purchase_failed, sends
        // that owned purchase again (output entry 7 equals entry 5) and ends with
        // recovery_completed.
        host.step("RezorBilling", "buy", "coins", ACCOUNT, "b6");
        host.step("RezorBilling", "buy", "coins", ACCOUNT, "b7");
        assertEquals(List.of(
            "signal RezorBilling.billing_failed [\"b2\",\"purchase_busy\"]",
            "signal RezorBilling.billing_failed [\"b1\",\"purchase_cancelled\"]",
            "signal RezorBilling.billing_failed [\"b3\",\"product_unavailable\"]",
            "signal RezorBilling.billing_failed [\"b4\",\"product_unavailable\"]",
            "signal RezorBilling.billing_failed [\"b5\",\"price_changed\"]"), host.output.subList(0, 5));
        assertEquals("signal RezorBilling.billing_failed [\"b7\",\"purchase_failed\"]", host.output.get(6));
        assertEquals(host.output.get(5), host.output.get(7));
        assertEquals("signal RezorBilling.recovery_completed []", host.output.get(8));
    }

    /**
     * With nothing owned, recover prints only recovery_completed.
     */
    @Test public void recoveryResendsOwnedPurchasesThenCompletes() throws Exception {
        host.step("RezorBilling", "recover");
        assertEquals(List.of("signal RezorBilling.recovery_completed []"), host.output);
        host.step("RezorBilling", "load_products", "[\"gems\"]", "c1");
        BillingClient.completeNextPurchase();
        host.step("RezorBilling", "buy", "gems", ACCOUNT, "b1");
        // The owned gems survive the plugin's onMainDestroy: a later recover resends it as
        // purchased before completing.
        host.plugins.get("RezorBilling").onMainDestroy();
        host.output.clear();
        host.step("RezorBilling", "recover");
        assertEquals(2, host.output.size());
        assertEquals("purchased", new JSONObject(host.signal(0, "RezorBilling.purchase_updated").getString(0)).getString("state"));
        assertEquals("signal RezorBilling.recovery_completed []", host.output.get(1));
    }

    /**
     * Builds an offer with a fixed formatted price; only the currency, micros, offer id, rental
     * and preorder vary, which are what the catalog test changes.
     */
    private static OneTimePurchaseOfferDetails offer(String currency, long micros, String offerId,
            OneTimePurchaseOfferDetails.RentalDetails rental, OneTimePurchaseOfferDetails.PreorderDetails preorder) {
        return new OneTimePurchaseOfferDetails(currency, micros, "€0.01", "option", "token", offerId, rental, preorder);
    }
}
