// Stand-in for the billing library's product listing.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String productId;

    SkuDetails(String productId) {
        this.productId = productId;
    }

    @Override
    public String toString() {
        return "SkuDetails{productId=" + productId + "}";
    }
}
