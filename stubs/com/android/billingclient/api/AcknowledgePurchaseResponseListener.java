// Stand-in for Play Billing (the Play billing service cannot run here); see BillingClient.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
