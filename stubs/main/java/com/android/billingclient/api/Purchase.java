/* Stand-in for the Play Billing library (com.android.billingclient.api), which no registry here serves: only the members that BillingClientWrapper calls. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    private final AccountIdentifiers accountIdentifiers;
    private final int purchaseState;

    /**
     * Takes the fields directly, unlike Play Billing's Purchase, which is built from the
     * purchase's JSON and its signature.
     */
    public Purchase(String productId, String purchaseToken, String obfuscatedAccountId, int purchaseState) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.accountIdentifiers = new AccountIdentifiers(obfuscatedAccountId);
        this.purchaseState = purchaseState;
    }

    public List<String> getSkus() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    /** Nothing here acknowledges a purchase. */
    public boolean isAcknowledged() {
        return false;
    }
}
