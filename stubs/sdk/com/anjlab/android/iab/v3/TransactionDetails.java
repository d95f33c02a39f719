// Stand-in for the in-app billing library's transaction: its fields are read from the store's JSON.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class TransactionDetails {

    public final String productId;
    public final String orderId;
    public final String purchaseToken;
    public final Date purchaseTime;
    public final PurchaseInfo purchaseInfo;

    public TransactionDetails(PurchaseInfo info) throws JSONException {
        JSONObject source = new JSONObject(info.responseData);
        productId = source.getString("productId");
        orderId = source.optString("orderId");
        purchaseToken = source.getString("purchaseToken");
        purchaseTime = new Date(source.optLong("purchaseTime"));
        purchaseInfo = info;
    }
}
