/*
 * Wraps the Play Billing client for one-time in-app products and relays purchase outcomes to the
 * game through static AppActivity.Callback calls. init builds the client with this object as the
 * purchase listener, then connect runs a ConnectListener once the service is ready: it first loads
 * product details for the ids collected by addSKU, then re-reads purchases already owned. Product
 * details land in the skusWithProductDetails map, which purchase reads to launch the flow. New
 * purchases and query results both pass through purchasesUpdated and processPurchases. consume
 * spends a purchase token given by its caller, and destroy ends the connection.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object serves as listener for purchase updates, product detail results and consume results,
 * so every such callback from the client arrives here.
 */
public class BillingClientWrapper implements
        PurchasesUpdatedListener,
        ProductDetailsResponseListener,
        ConsumeResponseListener {

    private static final String TAG = "BillingClientWrapper";

    /**
     * Created in init, and every other method dereferences it, so init must run first; connect
     * reads the connection state through isReady.
     */
    private BillingClient billingClient;
    /**
     * Product id to details from the latest successful details query, or an empty map when the
     * store returned no list; null until the first result is posted. postValue hands the map to
     * the main thread later, so getValue can still return the older map right after a response
     * arrives.
     */
    public MutableLiveData<Map<String, ProductDetails>> skusWithProductDetails = new MutableLiveData<>();

    /**
     * Product ids queried by querySkuDetails, kept free of duplicates by addSKU; its size is also
     * the expected count checked in onProductDetailsResponse.
     */
    private List<String> skuList = new ArrayList<>();

    /**
     * Instantiate a new BillingClient instance.
     */
    public void init(Context context) {
        // Pending purchases are reported to this listener, but processPurchases skips them because
        // their state is not PURCHASED.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Details are requested first so that purchase can find them. queryPurchases then replays
        // owned purchases through purchasesUpdated, so items bought earlier but not yet consumed
        // reach the game again after each start.
        ConnectListener connectListener = new ConnectListener() {
            @Override
            public void onSuccess() {
                querySkuDetails();
                queryPurchases();
            }
        };
        connect(connectListener);
    }

    /**
     * Here we must clean-up our BillingClient to avoid leaks.
     */
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    /**
     * In order to make purchases, we need to connect to Billing Library.
     *
     * @param connectListener - a listener that will notify us when connectivity succeeded or failed.
     */
    public void connect(final ConnectListener connectListener) {
        // When the client is already connected, the listener runs at once on the calling thread;
        // otherwise it runs from the client's setup callback.
        if (billingClient.isReady()) {
            connectListener.onSuccess();
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(TAG, "onBillingSetupFinished: " + response + " " + debugMessage);
                // Only OK runs onSuccess; any other setup code is just logged, and the waiting
                // action does not run.
                if (response == BillingClient.BillingResponseCode.OK) {
                    connectListener.onSuccess();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
                // ConnectListener.onError does nothing by default and none of the listeners here
                // override it, so a lost connection is only logged; the next connect call starts a
                // new connection.
                connectListener.onError();
            }
        });
    }

    public void querySkuDetails() {
        // skuList is read when the connection callback runs, not when this method is called. Every
        // id is requested as an INAPP product in one async query, whose answer arrives in
        // onProductDetailsResponse.
        ConnectListener onConnectOk = new ConnectListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "querySkuDetails " + skuList.size());
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();

                for (String skuInApp : skuList) {
                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product
                            .newBuilder()
                            .setProductId(skuInApp)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    Log.i(TAG, "querySkuDetails product: " + skuInApp);
                    products.add(product);
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(products)
                                .build();
                Log.i(TAG, "querySkuDetailsAsync");
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, BillingClientWrapper.this);
            }
        };

        connect(onConnectOk);
    }

    /**
     * Start a purchase flow
     */
    public void purchase(final Activity activity, final String sku, final String orderId) {
        Log.d(TAG, "purchase " + sku + " " + orderId);
        // Details must already be loaded. If the map is unset or lacks the sku, a new details
        // query starts and this call ends without a flow, so the caller has to call purchase again
        // once the details arrive.
        ProductDetails productDetailsFinal = skusWithProductDetails.getValue() != null ?
                skusWithProductDetails.getValue().get(sku)
                : null;
        if (productDetailsFinal == null) {
            Log.d(TAG, "purchase failed");
            querySkuDetails();
            return;
        }

        ConnectListener onConnectOk = new ConnectListener() {
            @Override
            public void onSuccess() {
                // The ready callback can come straight from connect or later from the setup
                // listener; runOnUiThread makes both paths launch the flow on the activity's UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                .setProductDetails(productDetailsFinal)
                                                // For One-time products, "setOfferToken" method shouldn't be called.
                                                .build()
                                );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(orderId)
                                .build();

                        // Only the launch result is logged here; the outcome of the purchase
                        // itself arrives later in onPurchasesUpdated.
                        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

                        Log.d(TAG, "launchBillingFlow: BillingResponse "
                                + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    }
                });
            }
        };

        connect(onConnectOk);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated");
        purchasesUpdated(billingResult, purchases);
    }

    // Shared handler for purchase updates and purchase query results.
    void purchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "purchasesUpdated 2");
        if(billingResult == null) {
            Log.wtf(TAG, "purchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("purchasesUpdated: %s %s", responseCode, debugMessage));
        // OK passes the list on, null included. ITEM_ALREADY_OWNED, DEVELOPER_ERROR and
        // USER_CANCELED each send code 101 with that name and an empty third argument. Any other
        // code, such as ERROR, ends after the log line.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    Log.d(TAG, "purchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(purchases);
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "purchasesUpdated: The user already owns this item");
                AppActivity.Callback(101, "ITEM_ALREADY_OWNED", "");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "purchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                AppActivity.Callback(101, "DEVELOPER_ERROR", "");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "purchasesUpdated: User canceled the purchase");
                AppActivity.Callback(101, "USER_CANCELED", "");
                break;
        }
    }

    /**
     * Reports each purchase to the native side.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        // A null list produces only a log line; an empty list logs zero purchases and reports
        // nothing.
        if (purchasesList != null) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList);
        }
        if(purchasesList != null) {
            for (Purchase purchase : purchasesList) {
                // Pending purchases are skipped, so a purchase is reported only once its state
                // reads PURCHASED in a later update or query.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "processPurchases: skipping purchase in state "
                            + purchase.getPurchaseState());
                    continue;
                }
                // Code 100 carries the first product id of the purchase, its token and the orderId
                // set in purchase; the token is what consume expects. Nothing here consumes the
                // purchase, so every queryPurchases reports it again until it is consumed.
                AppActivity.Callback(100, purchase.getSkus().get(0),
                        purchase.getPurchaseToken(),
                        purchase.getAccountIdentifiers().getObfuscatedAccountId());
            }
        }
    }

    /**
     * Log the number of purchases that are acknowledged and not acknowledged.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        // For three purchases with one acknowledged, the line reads acknowledged=1
        // unacknowledged=2. The method only logs.
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // The consume result is only logged; a failed consume leaves the item owned, and the next
        // purchase query reports it again.
        Log.d(TAG, "onConsumeResponse: "+billingResult.getResponseCode()+" "+billingResult.getDebugMessage()+" "+purchaseToken);
    }

    /**
     * Consumes the purchase with the given token.
     */
    void consume(String purchaseToken) {
        Log.d(TAG, "consume " + purchaseToken);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        // Unlike the other calls, this one does not go through connect, so it needs a client that
        // is already ready.
        billingClient.consumeAsync(consumeParams, this);
    }

    void addSKU(String skuInApp) {
        // Duplicates are ignored, so the expected count in onProductDetailsResponse matches the
        // number of distinct ids. Ids added after the first details query need a new
        // querySkuDetails call, which purchase issues when an id has no details.
        if (!skuList.contains(skuInApp)) {
            skuList.add(skuInApp);
        }
    }

    /**
     * Queries the owned in-app purchases and hands the result to purchasesUpdated.
     */
    void queryPurchases() {
        ConnectListener onConnectOk = new ConnectListener() {
            @Override
            public void onSuccess() {
                // Reads only INAPP purchases and sends them through the same handler as live
                // updates, so owned items reach AppActivity.Callback with code 100 just like new
                // ones.
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                Log.i(TAG, "onQueryPurchasesResponse");
                                purchasesUpdated(billingResult, purchases);
                            }
                        });
            }
        };

        connect(onConnectOk);
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        Log.wtf(TAG, "onProductDetailsResponse 123");
        if(billingResult == null) {
            Log.wtf(TAG, "onProductDetailsResponse: null BillingResult");
            return;
        }
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                // A null list stores an empty map, so every later purchase falls into its re-query
                // path until a query succeeds with details.
                if (productDetailsList == null) {
                    skusWithProductDetails.postValue(Collections.emptyMap());
                    Log.e(TAG, "onProductDetailsResponse: Expected " + skuList.size()
                            + ", Found null SkuDetails." +
                            " Check to see if the SKUs you requested are correctly published" +
                            " in the Google Play Console.");
                } else {
                    // A fresh map is built and posted whole, so ids missing from this response
                    // drop out of the lookup, and a repeated product id keeps its last entry. For
                    // example, asking for three ids and getting two logs Expected 3, Found 2, and
                    // the third id cannot be purchased until a later query finds it.
                    Map<String, ProductDetails> newSkusWithProductDetails = new HashMap<>();
                    for (ProductDetails productDetails : productDetailsList) {
                        newSkusWithProductDetails.put(productDetails.getProductId(), productDetails);
                    }
                    skusWithProductDetails.postValue(newSkusWithProductDetails);
                    int count = newSkusWithProductDetails.size();
                    if (count == skuList.size()) {
                        Log.i(TAG, "onProductDetailsResponse: Found " + count
                                + " SkuDetails");
                    } else {
                        Log.e(TAG, "onProductDetailsResponse: Expected "
                                + skuList.size() + ", Found " + count
                                + " SkuDetails. " +
                                "Check to see if the SKUs you requested are correctly " +
                                "published in the Google Play Console.");
                    }
                }
                break;
            // These failure codes leave the previous map in place. No retry starts here, but
            // purchase re-queries when it finds no details.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }
}
