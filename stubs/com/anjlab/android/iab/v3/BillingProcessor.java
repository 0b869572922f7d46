// Stand-in for the Google Play billing library and its store. purchase starts the store screen
// (action PURCHASE) for a result; handleActivityResult answers that request. The store answers
// unpaid (onBillingError) unless a test's own call to markNextPurchasePaid marked that product's
// next purchase paid; then onProductPurchased gets the purchase JSON and its signature (HMAC-SHA256
// of the JSON with the license key, Base64).
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class BillingProcessor {
    public static final String PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final int REQUEST_CODE = 32459;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final Set<String> paidProducts = new HashSet<>();

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final String licenseKey;
    private final IBillingHandler handler;
    private final Set<String> ownedProducts = new HashSet<>();
    private boolean initialized;
    private String pendingProductId;
    private String pendingPayload;

    private BillingProcessor(String licenseKey, IBillingHandler handler) {
        this.licenseKey = licenseKey;
        this.handler = handler;
    }

    public static BillingProcessor newBillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        return new BillingProcessor(licenseKey, handler);
    }

    public static boolean isIabServiceAvailable(Context context) {
        // Always true here. The real library instead checks whether a Play billing service can be
        // reached.
        return true;
    }

    /** For tests only: the next purchase of productId is paid. */
    public static synchronized void markNextPurchasePaid(String productId) {
        paidProducts.add(productId);
    }

    public void initialize() {
        initialized = true;
        // onBillingInitialized is called at once, on the caller's thread. The real library calls
        // it only after it has bound to the billing service.
        handler.onBillingInitialized();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isOneTimePurchaseSupported() {
        return initialized;
    }

    public SkuDetails getPurchaseListingDetails(String productId) {
        // Any product id gets a listing here once initialized. The real library asks the store and
        // gives null for unknown products.
        return initialized ? new SkuDetails(productId) : null;
    }

    public boolean purchase(Activity activity, String productId, String developerPayload) {
        if (!initialized) {
            return false;
        }
        pendingProductId = productId;
        pendingPayload = developerPayload;
        activity.startActivityForResult(new Intent(PURCHASE).putExtra("productId", productId), REQUEST_CODE);
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingProductId == null) {
            return false;
        }
        String productId = pendingProductId;
        pendingProductId = null;
        boolean paid;
        synchronized (BillingProcessor.class) {
            paid = paidProducts.remove(productId);
        }
        if (resultCode != Activity.RESULT_OK) {
            handler.onBillingError(BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        } else if (!paid) {
            handler.onBillingError(BILLING_RESPONSE_RESULT_ERROR, new IllegalStateException(productId + " was not paid"));
        } else {
            try {
                String json = new JSONObject().put("productId", productId).put("developerPayload", pendingPayload)
                        .put("purchaseState", PurchaseState.PurchasedSuccessfully.ordinal())
                        .put("purchaseToken", UUID.randomUUID().toString()).toString();
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(licenseKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                String signature = Base64.getEncoder().encodeToString(mac.doFinal(json.getBytes(StandardCharsets.UTF_8)));
                ownedProducts.add(productId);
                handler.onProductPurchased(productId, new TransactionDetails(new PurchaseInfo(json, signature,
                        new PurchaseData(pendingPayload, PurchaseState.PurchasedSuccessfully))));
            } catch (Exception e) {
                handler.onBillingError(BILLING_RESPONSE_RESULT_ERROR, e);
            }
        }
        return true;
    }

    public boolean consumePurchase(String productId) {
        // This only drops the id from a local set. The real library asks the billing service to
        // consume the purchase.
        return ownedProducts.remove(productId);
    }

    public void release() {
        initialized = false;
    }
}
