// Stand-in for Play Billing (the Play billing service cannot run here); see BillingClient.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
