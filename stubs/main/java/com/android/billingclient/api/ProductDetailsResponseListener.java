/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: only the members that BillingClientWrapper calls. */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
