// Stand-in for Google Play Billing's Purchase: one product bought with this store.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId, purchaseToken;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String productId, String purchaseToken, String accountId) {
        this.productId = productId; this.purchaseToken = purchaseToken; accountIdentifiers = new AccountIdentifiers(accountId);
    }
    public List<String> getProducts() { return Collections.singletonList(productId); }
    public String getPurchaseToken() { return purchaseToken; }
    public AccountIdentifiers getAccountIdentifiers() { return accountIdentifiers; }
    /**
     * Always PURCHASED: this store never reports a pending purchase.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }
}
