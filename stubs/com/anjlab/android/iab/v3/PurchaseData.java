// Stand-in for the billing library's parsed purchase.
package com.anjlab.android.iab.v3;

public class PurchaseData {
    public final String developerPayload;
    public final PurchaseState purchaseState;

    PurchaseData(String developerPayload, PurchaseState purchaseState) {
        this.developerPayload = developerPayload;
        this.purchaseState = purchaseState;
    }
}
