// Stand-in for the billing library's purchase state.
package com.anjlab.android.iab.v3;

public enum PurchaseState {
    PurchasedSuccessfully
}
