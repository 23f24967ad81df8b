/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: only the members that BillingClientWrapper calls. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
