/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: only the members that BillingClientWrapper calls. */
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
