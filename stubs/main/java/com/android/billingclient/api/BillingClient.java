/*
 * Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here
 * serves: only the members that BillingClientWrapper calls. It plays the store too, for in-app
 * products only: every id asked has details, and the owned purchases are kept for the whole
 * device. Answers come later on the main thread, as the real client's do. It answers unpaid: a
 * billing flow ends USER_CANCELED unless a test's own call to pay() has paid for that product.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /** The store's owned purchases by product id. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** Products whose next billing flow a test has paid for. */
    private static final Set<String> paid = new HashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** A test's own call: the next billing flow for this product is paid. */
    public static synchronized void pay(String productId) {
        paid.add(productId);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (ProductType.INAPP.equals(product.productType)) {
                details.add(new ProductDetails(product.productId));
            }
        }
        BillingResult answer = result(BillingResponseCode.OK);
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(answer, ready ? details : Collections.emptyList()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launched = result(BillingResponseCode.OK);
        if (!ready) {
            return launched;
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int code;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (owned.containsKey(productId)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            } else if (paid.remove(productId)) {
                Purchase purchase = new Purchase(productId, UUID.randomUUID().toString(),
                        params.obfuscatedAccountId, Purchase.PurchaseState.PURCHASED);
                owned.put(productId, purchase);
                purchases = Collections.singletonList(purchase);
                code = BillingResponseCode.OK;
            } else {
                code = BillingResponseCode.USER_CANCELED;
            }
        }
        BillingResult outcome = new BillingResult(code, "");
        List<Purchase> updated = purchases;
        mainHandler.post(() -> listener.onPurchasesUpdated(outcome, updated));
        return launched;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        int code = BillingResponseCode.SERVICE_DISCONNECTED;
        if (ready) {
            synchronized (BillingClient.class) {
                boolean removed = owned.values().removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
                code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            }
        }
        BillingResult answer = new BillingResult(code, "");
        mainHandler.post(() -> consumeListener.onConsumeResponse(answer, params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (ready && ProductType.INAPP.equals(params.productType)) {
                purchases.addAll(owned.values());
            }
        }
        BillingResult answer = result(BillingResponseCode.OK);
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(answer, purchases));
    }

    /** The given code while connected, else SERVICE_DISCONNECTED. */
    private BillingResult result(int code) {
        return new BillingResult(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED, "");
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** The stand-in never makes a pending purchase. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
