// Stand-in for Play Billing 8 (the Play billing service cannot run here): called members only.
// It answers unpaid. Product details come back only for products that a test has put into the
// catalogue with addProduct; a billing flow ends in USER_CANCELED unless a test has put in a
// purchase for that product with addPurchase. Consume and acknowledge answer OK for a purchase
// token it holds, ITEM_NOT_OWNED otherwise. Every listener is called at once, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> payable = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    /** A test's own call: the product that the store then sells. */
    public static void addProduct(ProductDetails details)
    {
        catalogue.put(details.getProductId(), details);
    }

    /** A test's own call: the purchase that a flow for its product pays, or one already owned. */
    public static void addPurchase(Purchase purchase, boolean alreadyOwned)
    {
        (alreadyOwned ? owned : payable).put(purchase.getProducts().get(0), purchase);
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder enableAutoServiceReconnection() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * Play Billing's build throws without a listener or without pending purchases enabled;
         * this builds regardless, and a null listener fails only in launchBillingFlow.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    /**
     * The context is ignored here, while Play Billing's builder needs it.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener stateListener)
    {
        // Setup always succeeds here, and onBillingServiceDisconnected is never called.
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener)
    {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
        {
            ProductDetails details = catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType))
            {
                found.add(details);
            }
            else
            {
                unfetched.add(new UnfetchedProduct(product.productId));
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found, unfetched));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        // Readiness is not checked here, while Play Billing answers SERVICE_DISCONNECTED before a
        // connection; its return says only whether the flow launched, whereas this one returns the
        // outcome.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        BillingResult result;
        List<Purchase> purchases = null;
        if (owned.containsKey(productId))
        {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "");
        }
        else if (payable.containsKey(productId))
        {
            Purchase purchase = payable.remove(productId);
            owned.put(productId, purchase);
            purchases = new ArrayList<>();
            purchases.add(purchase);
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        else
        {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "");
        }
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    private Purchase ownedWithToken(String purchaseToken)
    {
        for (Purchase purchase : owned.values())
        {
            if (purchase.getPurchaseToken().equals(purchaseToken))
            {
                return purchase;
            }
        }
        return null;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener)
    {
        Purchase purchase = ownedWithToken(params.purchaseToken);
        if (purchase == null)
        {
            responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"));
            return;
        }
        purchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener)
    {
        Purchase purchase = ownedWithToken(params.purchaseToken);
        if (purchase == null)
        {
            responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"), params.purchaseToken);
            return;
        }
        owned.values().remove(purchase);
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener)
    {
        // All owned purchases come back whatever product type was asked; Play Billing returns only
        // the queried type.
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned.values()));
    }
}
