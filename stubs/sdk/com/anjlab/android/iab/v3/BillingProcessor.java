// Stand-in for the in-app billing library, a billing service's client: it answers unpaid. The
// service is unavailable unless a test's own call sets serviceAvailable, and a purchase completes
// nothing by itself.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingProcessor {

    public static boolean serviceAvailable = false;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
    }

    public static boolean isIabServiceAvailable(Context context) {
        return serviceAvailable;
    }

    public boolean purchase(Activity activity, String productId) {
        return false;
    }

    public boolean consumePurchase(String productId) {
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }
}
