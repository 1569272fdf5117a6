// Stand-in for Google Play Billing (3.x API) Purchase: an owned product.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final boolean acknowledged;

    Purchase(String sku, boolean acknowledged) {
        this.sku = sku;
        this.acknowledged = acknowledged;
    }

    /**
     * The token is derived from the SKU; Play gives each purchase its own token.
     */
    static String token(String sku) {
        return "stand-in-token." + sku;
    }

    public String getSku() { return sku; }
    public String getPurchaseToken() { return token(sku); }
    public boolean isAcknowledged() { return acknowledged; }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
