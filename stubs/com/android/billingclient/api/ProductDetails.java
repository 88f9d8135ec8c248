// Stand-in for Google Play Billing's ProductDetails: a one-time product of the store's catalog and its offers.
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final List<OneTimePurchaseOfferDetails> offers;

    /**
     * Public here so a caller can fill the catalog; Play Billing's ProductDetails come from a
     * query.
     */
    public ProductDetails(String productId, List<OneTimePurchaseOfferDetails> offers) { this.productId = productId; this.offers = offers; }
    public String getProductId() { return productId; }
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() { return offers; }

    public static final class OneTimePurchaseOfferDetails {
        private final String currency, formattedPrice, purchaseOptionId, offerToken, offerId;
        private final long micros;
        private final RentalDetails rental;
        private final PreorderDetails preorder;

        public OneTimePurchaseOfferDetails(String currency, long micros, String formattedPrice, String purchaseOptionId,
                String offerToken, String offerId, RentalDetails rental, PreorderDetails preorder) {
            this.currency = currency; this.micros = micros; this.formattedPrice = formattedPrice; this.purchaseOptionId = purchaseOptionId;
            this.offerToken = offerToken; this.offerId = offerId; this.rental = rental; this.preorder = preorder;
        }
        public String getPriceCurrencyCode() { return currency; }
        public long getPriceAmountMicros() { return micros; }
        public String getFormattedPrice() { return formattedPrice; }
        public String getPurchaseOptionId() { return purchaseOptionId; }
        public String getOfferToken() { return offerToken; }
        public String getOfferId() { return offerId; }
        public RentalDetails getRentalDetails() { return rental; }
        public PreorderDetails getPreorderDetails() { return preorder; }

        /** Marks a rental offer. */
        public static final class RentalDetails {}
        /** Marks a preorder offer. */
        public static final class PreorderDetails {}
    }
}
