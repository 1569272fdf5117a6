// Stand-in for Google Play Billing PurchasesUpdatedListener: told of purchases made or cancelled.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
