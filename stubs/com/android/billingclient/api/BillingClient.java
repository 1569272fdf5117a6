// Stand-in for Google Play Billing (3.x API) BillingClient: a store where nothing is paid; only tests may own products.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final Map<String, Boolean> ownedSkusForTests = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without checks; the library's build() throws without a listener or without
         * enablePendingPurchases().
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener l) {
        // Always reports OK; the library reports the Play service's actual setup result.
        main.post(() -> l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : ownedSkusForTests.entrySet()) list.add(new Purchase(e.getKey(), e.getValue()));
        return new Purchase.PurchasesResult(list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> list = new ArrayList<>();
        // Details come back for every SKU asked for, whether or not the store lists it.
        for (String sku : params.skus) list.add(new SkuDetails(sku));
        main.post(() -> l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        boolean owned = params.skuDetails != null && ownedSkusForTests.containsKey(params.skuDetails.getSku());
        // No purchase screen opens and nothing is bought: owned SKUs give ITEM_ALREADY_OWNED and
        // others USER_CANCELED, always with a null list.
        BillingResult result = new BillingResult(owned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED);
        main.post(() -> listener.onPurchasesUpdated(result, null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (String sku : ownedSkusForTests.keySet()) {
            if (Purchase.token(sku).equals(params.purchaseToken)) {
                ownedSkusForTests.put(sku, true);
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code);
        main.post(() -> l.onAcknowledgePurchaseResponse(result));
    }
}
