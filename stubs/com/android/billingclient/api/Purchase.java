// Stand-in for Play Billing (the Play billing service cannot run here); see BillingClient.
// A purchase is its original JSON (orderId, packageName, productId, purchaseTime, purchaseState,
// developerPayload, quantity, purchaseToken) and the signature over it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase
{
    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    /**
     * Set in place by acknowledgePurchase; a Play Billing Purchase stays unchanged until queried
     * again.
     */
    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException
    {
        this.originalJson = originalJson;
        this.signature = signature;
        json = new JSONObject(originalJson);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    /**
     * Reads only productId; Play Billing also reads a productIds array.
     */
    public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }

    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.PURCHASED); }

    public String getOrderId() { return json.optString("orderId"); }

    public String getPackageName() { return json.optString("packageName"); }

    public long getPurchaseTime() { return json.optLong("purchaseTime"); }

    public String getDeveloperPayload() { return json.optString("developerPayload"); }

    public int getQuantity() { return json.optInt("quantity", 1); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public boolean isAcknowledged() { return acknowledged || json.optBoolean("acknowledged"); }
}
