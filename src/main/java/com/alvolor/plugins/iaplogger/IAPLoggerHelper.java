/*
 * Bridges Google Play Billing to Unity by sending messages to the Unity object named IAPLogger.
 * Initialize must run first: it builds the singleton, keeps the billing client and starts an empty
 * purchase cache. HandlePurchase reports each purchase's receipt and signature to
 * OnSuccessfulPurchase and caches it by product id, or sends the billing result text to
 * OnFailedPurchase. getItemPrice and getSubscriptionPrice query product details asynchronously and
 * answer through SaveItemPrice with "priceMicros;currency", or "-1;N/A" when no price is found.
 */
package com.alvolor.plugins.iaplogger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.alvolor.helpchatter.CollectionUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPLoggerHelper {

    private BillingClient mBillingClient;
    /**
     * Keyed by productId from the purchase JSON; a later purchase of the same id replaces the
     * earlier entry.
     */
    private HashMap<String, Purchase> mCachedPurchases;

    private static IAPLoggerHelper sInstance;

    /**
     * Each call builds a new singleton, so any purchases cached before are dropped.
     */
    public static void Initialize(BillingClient billingClient) {
        sInstance = new IAPLoggerHelper();
        sInstance.mCachedPurchases = new HashMap<>();
        sInstance.internalInitialize(billingClient);
    }

    private void internalInitialize(BillingClient billingClient) {
        mBillingClient = billingClient;
    }

    public static void HandlePurchase(BillingResult billingResult, List<Purchase> purchases) {
        // Depends on sInstance, so Initialize must have been called.
        sInstance.HandlePurchaseInternal(billingResult, purchases);
    }

    /**
     * A JSONException from any purchase ends the loop; purchases before it have already been
     * cached and reported, the rest are not.
     */
    private void HandlePurchaseInternal(BillingResult billingResult, List<Purchase> purchases) {
        if (purchases != null) {
            try {
                for (Purchase purchase : purchases) {
                    if (purchase != null) {
                        String originalJson = purchase.getOriginalJson();
                        JSONObject content = new JSONObject();
                        // Unity receives an object of the form {"receipt": purchase JSON as a
                        // string, "signature": signature}.
                        content.put("receipt", originalJson);
                        content.put("signature", purchase.getSignature());

                        JSONObject json = new JSONObject(originalJson);
                        String itemName = json.getString("productId");
                        // The purchase is cached before its success message is sent.
                        mCachedPurchases.put(itemName, purchase);

                        UnityPlayer.UnitySendMessage("IAPLogger", "OnSuccessfulPurchase", content.toString());
                    } else {
                        // A null entry inside a non-null list is reported as a failure with the
                        // same billing result text.
                        UnityPlayer.UnitySendMessage("IAPLogger", "OnFailedPurchase", billingResult.toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            UnityPlayer.UnitySendMessage("IAPLogger", "OnFailedPurchase", billingResult.toString());
        }
    }

    public static void getItemPrice(String productId) {
        // An empty id returns without any message, so Unity gets no SaveItemPrice reply.
        if (productId.equals(""))
            return;

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                CollectionUtils.listOf(  QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                        .build();

        sInstance.mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                        List<ProductDetails> productDetails = productDetailsResult.getProductDetailsList();
                        // One SaveItemPrice message is sent per returned entry. Prices are in
                        // micros: 0.99 in USD arrives as "990000;USD".
                        if (productDetails != null && productDetails.size() > 0) {
                            for (ProductDetails details : productDetails) {
                                String priceMicros = String.valueOf(details.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                                String priceCurrencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                                UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", priceMicros + ";" + priceCurrencyCode);
                            }
                        } else {
                            UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", "-1;N/A");
                        }
                    }
                });
    }

    /**
     * Unlike getItemPrice, this returns silently when the id is null or Initialize has not run,
     * again with no reply to Unity.
     */
    public static void getSubscriptionPrice(String productId) {
        if (productId == null || productId.isEmpty()) {
            return;
        }

        if (sInstance == null || sInstance.mBillingClient == null) {
            return;
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                CollectionUtils.listOf(QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build()))
                        .build();

        sInstance.mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) -> {
                    List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                    if (productDetailsList == null || productDetailsList.isEmpty()) {
                        UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", "-1;N/A");
                        return;
                    }

                    // Only the first returned entry is used.
                    ProductDetails productDetails = productDetailsList.get(0);
                    List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
                    if (offerDetailsList == null || offerDetailsList.isEmpty()) {
                        UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", "-1;N/A");
                        return;
                    }

                    // prefer the first offer without tags; skip offers whose tags can't be read
                    ProductDetails.SubscriptionOfferDetails baseOffer = null;
                    for (ProductDetails.SubscriptionOfferDetails offer : offerDetailsList) {
                        List<String> offerTags;
                        try {
                            offerTags = offer.getOfferTags();
                        } catch (Throwable ignore) {
                            continue;
                        }
                        if (offerTags == null || offerTags.isEmpty()) {
                            baseOffer = offer;
                            break;
                        }
                    }

                    // Falls back to the first offer when every offer has tags or none of their
                    // tags could be read.
                    if (baseOffer == null) {
                        baseOffer = offerDetailsList.get(0);
                    }

                    long priceMicros = -1;
                    String currencyCode = "N/A";
                    try {
                        List<ProductDetails.PricingPhase> phases = baseOffer.getPricingPhases().getPricingPhaseList();
                        if (phases != null) {
                            // Takes the first phase with a positive price, so a free trial phase
                            // priced at 0 is skipped. Phases [0 micros trial, 4990000 EUR] give
                            // "4990000;EUR".
                            for (ProductDetails.PricingPhase phase : phases) {
                                if (phase != null && phase.getPriceAmountMicros() > 0) {
                                    priceMicros = phase.getPriceAmountMicros();
                                    currencyCode = phase.getPriceCurrencyCode();
                                    break;
                                }
                            }
                        }
                    } catch (Throwable ignore) {
                    }

                    // All-free phases, a null or empty currency, or an exception while reading the
                    // phases all end in "-1;N/A".
                    if (priceMicros < 0 || currencyCode == null || currencyCode.isEmpty()) {
                        UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", "-1;N/A");
                    } else {
                        UnityPlayer.UnitySendMessage("IAPLogger", "SaveItemPrice", priceMicros + ";" + currencyCode);
                    }
                });
    }
}
