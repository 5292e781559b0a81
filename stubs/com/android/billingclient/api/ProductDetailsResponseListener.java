// Stand-in for Play Billing (the Play billing service cannot run here); see BillingClient.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener
{
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
