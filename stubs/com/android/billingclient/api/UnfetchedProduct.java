// Stand-in for Play Billing (the Play billing service cannot run here); see BillingClient.
package com.android.billingclient.api;

public final class UnfetchedProduct
{
    /** The product is not in the store's catalogue. */
    public static final int PRODUCT_NOT_FOUND = 2;

    private final String productId;
    UnfetchedProduct(String productId)
    {
        this.productId = productId;
    }

    public String getProductId() { return productId; }

    public int getStatusCode() { return PRODUCT_NOT_FOUND; }
}
