/*
 * Bridges a Unity game to the Android billing library through static entry points that all act on
 * one shared instance. initBilling creates that instance, splits comma-separated product ID lists
 * into consumable and non-consumable arrays, connects a billing client and fetches product
 * details, whose prices are cached for the price getters; the ready flag is set once details
 * arrive or when both lists are empty. Purchases from the purchase listener, from restore queries
 * and from the resume check all pass through handlePurchase, which verifies the RSA signature,
 * then acknowledges non-consumables and consumes everything else. Each outcome is sent to the
 * "kaIAPPlugin" object as OnTransactionComplete, OnTransactionRestored or OnTransactionFailed with
 * a JSON description of the purchase. Until setup has finished, most static calls do nothing or
 * return a neutral value.
 */
package com.alvolor.unityplugins.iap;

import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing client built in initialize registers this instance as its listener, so results of
 * launchBillingFlow arrive in onPurchasesUpdated.
 */
public class IapPlugin implements PurchasesUpdatedListener {
    private BillingClient mBillingClient;
    /**
     * Replaced by each initBilling call and null before the first one; IsHelperSetup checks for
     * null before any static method dereferences it.
     */
    private static IapPlugin sInstance;
    /**
     * Keyed by product ID and filled by cacheProductDetailsPricing; launchPurchaseFlow reads it so
     * that a known product needs no second details query.
     */
    private Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    /**
     * Set to true only through setHelperSetup from the connection and details callbacks in
     * initialize.
     */
    private boolean mIsHelperSetup = false;
    private String[] mConsumableSkuList = new String[0];
    /**
     * Decides between acknowledging and consuming: any product ID not in this array is consumed,
     * while the consumable array is only used to request product details.
     */
    private String[] mNonConsumableSkuList = new String[0];
    private PurchaseStep mStep = PurchaseStep.Null;
    private String mConsumeSku;
    private static final int RC_REQUEST = 11323;
    private Map<String, Purchase> mOwnedItems = new HashMap<>();
    /**
     * Prices are stored in micros, so 990000 here becomes 0.99 in GetLocalizedPrice.
     */
    private Map<String, Long> mLocalizedPrices = new HashMap<>();
    private Map<String, String> mLocalizedPricesWithSymbol = new HashMap<>();
    /**
     * A single code shared by every product; each cached product overwrites it, so the last one
     * cached wins, and it stays "USD" until details arrive.
     */
    private String mCurrencyCode = "USD";
    /**
     * Set by restorePurchasesOnLaunch while the client is not ready, then cleared and acted on by
     * the next checkConsumeProduct that finds the client ready.
     */
    private boolean shouldQueuePreviousPurchaseQuery = false;
    /**
     * Base64-encoded X.509 RSA key; while it is empty, isPurchaseSignatureValid returns false for
     * every purchase.
     */
    private String mPublicKey = "";
    private static final String TAG = "IapPlugin";

    public static String GetCurrencySymbol() {
        if (!IsHelperSetup()) { return ""; }

        // getSymbol uses the default locale, so the same code can give "$" or "US$";
        // Currency.getInstance throws IllegalArgumentException for a code it does not know.
        return Currency.getInstance(sInstance.mCurrencyCode).getSymbol();
    }

    public static double GetLocalizedPrice(String sku) {
        if (!IsHelperSetup()) { return -1; }

        // Returns -1 both for unknown IDs and for products whose details had no one-time offer,
        // since those are never put in the price map.
        if (!sInstance.mLocalizedPrices.containsKey(sku)) { return -1; }

        // convert from micros to standard units
        return sInstance.mLocalizedPrices.get(sku) / 1000000.0;
    }

    public static String GetPrice(String sku) {
        if (!IsHelperSetup()) { return ""; }

        // Holds the store-formatted price text, for example "$0.99"; empty for any product without
        // a cached offer.
        if (!sInstance.mLocalizedPricesWithSymbol.containsKey(sku)) { return ""; }

        return sInstance.mLocalizedPricesWithSymbol.get(sku);
    }

    public static String GetPriceCurrencyCode() {
        if (!IsHelperSetup()) { return ""; }

        // This is the code of the last product cached, not necessarily the code of any given sku.
        return sInstance.mCurrencyCode;
    }

    public static boolean IsHelperSetup() {
        if(null == sInstance)
            return false;

        // Stays false before initBilling, while the details query is in flight, and after a failed
        // connection or query.
        return ((sInstance.mIsHelperSetup));
    }

    /**
     * Runs on every resume: a restore queued while the client was not ready runs now, and owned
     * consumables that were never consumed go through the purchase handling again.
     */
    public static void checkConsumeProduct() {
        // Unlike restorePurchasesOnLaunch, nothing is queued here when the client is not ready;
        // the call simply returns.
        if(!IsHelperSetup() || !sInstance.mBillingClient.isReady()) return;

        if (sInstance.shouldQueuePreviousPurchaseQuery) {
            sInstance.shouldQueuePreviousPurchaseQuery = false;
            // The queued restore runs every owned purchase through handlePurchase, consumables
            // included, so the consumable scan below is skipped on this call.
            sInstance.queryPreviousPurchases();
            return;
        }
        sInstance.queryInAppPurchases((billingResult, purchases) -> {
            for (Purchase purchase : purchases) {
                // Only purchases in the PURCHASED state whose products are outside the
                // non-consumable list are handled, so a consumable bought but never consumed is
                // consumed and reported as complete on the next resume.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !sInstance.isPurchaseNonConsumable(purchase)) {
                    handleOwnedPurchase(sInstance, purchase);
                }
            }
        });
    }

    public static void subscribeProduct(String sku) {

    }

    public enum PurchaseStep{
        Null,
        Buy,
        CheckConsume1,
        CheckConsume2
    }

    /**
     * Null-safe membership test: a null data matches only a null entry, and otherwise an entry
     * matches by identity or equals, so arrayContains({"gem","coin"}, "coin") is true.
     */
    private boolean arrayContains(String[] array, String data) {
        if (data == null) {
            for (String item : array) {
                if (item == null) return true;
            }
        } else {
            for (String item : array) {
                if (item == data || data.equals(item)) return true;
            }
        }
        return false;
    }

    /**
     * Before setup the failure message carries an empty string rather than JSON; after setup the
     * result arrives later through onPurchasesUpdated.
     */
    public static void buyProduct(String sku) {
        if(!IsHelperSetup()) {
            UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionFailed", "");
            return;
        }
        Log.d(TAG, "buyProduct: productId=" + sku);
        sInstance.launchPurchaseFlow(sku);
    }

    public static void consumeProduct(String sku) {
        if(!IsHelperSetup()) {
            Log.d(TAG, "consumeProduct failed iap is not ready");
        }
        Log.d(TAG, "consumeProduct: productId=" + sku);
    }

    /**
     * Consumes every owned, purchased, signature-valid in-app item whether or not it is listed as
     * non-consumable, which makes each such product purchasable again; each consume result is
     * reported through consumePurchase.
     */
    public static void resetPurchases() {
        if(!IsHelperSetup()) return;

        sInstance.queryInAppPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                Log.i("IAB","restorePurchases count " + purchases.size());
                for(Purchase purchase : purchases)
                {
                    Log.i("IAB","Purchased product ID: " + purchase.getProducts().toString());

                    // Unlike handlePurchase, a purchase with an invalid signature is skipped here
                    // without any failure message.
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && getInstance().isPurchaseSignatureValid(purchase)){
                        JSONObject purchaseObj = toResponseJson(purchase);
                        consumeOwnedPurchase(getInstance(), purchase, purchaseObj);
                    }
                }
            }
        });
    }

    /**
     * Does nothing while the client is not ready; restorePurchasesOnLaunch is the variant that
     * defers the query instead.
     */
    public static void restorePurchases() {
        if(!IsHelperSetup()) return;

        if (sInstance.mBillingClient.isReady()) {
            sInstance.queryPreviousPurchases();
        }
    }

    public static void restorePurchasesOnLaunch() {
        if(!IsHelperSetup()) return;

        if (sInstance.mBillingClient.isReady()) {
            sInstance.queryPreviousPurchases();
        } else {
            sInstance.shouldQueuePreviousPurchaseQuery = true;
        }
    }

    /**
     * Dereferences sInstance for the price check, so initBilling must have run; if a JSONException
     * is thrown part way, the fields added before it are still returned.
     */
    private static JSONObject getResponseFromPurchase(Purchase purchase) {
        JSONObject postData = new JSONObject();
        if (purchase != null) {
            try {
                postData.put("OrderID", purchase.getOrderId());
                postData.put("PackageName", purchase.getPackageName());

                String productId = "";
                // A purchase that covers several products is reported under its first product ID
                // only, and under an empty SkuID when it has none.
                if (purchase.getProducts() != null && purchase.getProducts().size() > 0) {
                    productId = purchase.getProducts().get(0);
                }
                postData.put("SkuID", productId);

                postData.put("PurchaseTime", purchase.getPurchaseTime());
                postData.put("PurchaseState", purchase.getPurchaseState());
                postData.put("DeveloperPayload", purchase.getDeveloperPayload());
                postData.put("Signature", purchase.getSignature());
                postData.put("ItemType", purchase.getQuantity());
                postData.put("Receipt", purchase.getOriginalJson());

                // With 990000 micros cached for the product, PriceLocalized is 0.99 and
                // PriceCurrencyCode is the shared code of the last cached product.
                if (sInstance.mLocalizedPrices.containsKey(productId)) {
                    postData.put("PriceLocalized", GetLocalizedPrice(productId));
                    postData.put("PriceCurrencyCode", GetPriceCurrencyCode());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return postData;
    }

    /**
     * Public entry point to the same JSON conversion, used by resetPurchases.
     */
    public static JSONObject toResponseJson(Purchase purchase) {
        return getResponseFromPurchase(purchase);
    }

    /**
     * The result is reported only from the asynchronous callback: OnTransactionComplete on OK,
     * otherwise OnTransactionFailed with an Error field added to the purchase JSON.
     */
    public void acknowledgePurchase(Purchase purchase, JSONObject purchaseObj) {
        Log.d("IapPlugin", "acknowledgePurchase");

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionComplete", purchaseObj.toString());
                } else {
                    try {
                        // The debug message is preferred; when it is empty the numeric response
                        // code is sent as text instead.
                        if (debugMessage != null && !debugMessage.isEmpty()) {
                            purchaseObj.put("Error", debugMessage);
                        } else {
                            purchaseObj.put("Error", Integer.toString(responseCode));
                        }
                    } catch (JSONException e) {
                    }
                    UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionFailed", purchaseObj.toString());
                }
            }
        });
    }

    /**
     * Verifies a SHA1withRSA signature over the UTF-8 bytes of the purchase's original JSON,
     * parsing the key again on each call. A missing key, missing data or missing signature returns
     * false at once, and malformed Base64 or an unparsable key is caught and also gives false.
     */
    private boolean isPurchaseSignatureValid(Purchase purchase) {
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        if (mPublicKey == null || mPublicKey.isEmpty() || signedData == null
                || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(mPublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Purchase signature check failed", e);
            return false;
        }
    }

    private boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        Log.d("IapPlugin", "purchase token = " + p.getPurchaseToken());
        // The developer payload is not checked; every purchase is accepted.
        return true;
    }

    /**
     * OK passes every returned purchase to handlePurchase; ITEM_ALREADY_OWNED starts a restore
     * query so that the owned item is still reported; any other code becomes one
     * OnTransactionFailed message.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            for(Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }
            return;
        }

        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The restore handles every owned purchase, so an acknowledged non-consumable is
            // reported as OnTransactionRestored and anything unconsumed is consumed.
            queryPreviousPurchases();
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            // A non-empty debug message replaces the code name, so USER_CANCELED with an empty
            // message yields {"Error":"USER_CANCELED"}; codes not listed below, such as
            // BillingResponseCode.ERROR, become UNKNOWN_ERROR.
            if (billingResult.getDebugMessage() != null && !billingResult.getDebugMessage().isEmpty()) {
                postData.put("Error", billingResult.getDebugMessage());
            } else {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    postData.put("Error", "USER_CANCELED");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                    postData.put("Error", "ITEM_UNAVAILABLE");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    postData.put("Error", "BILLING_UNAVAILABLE");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                    postData.put("Error", "DEVELOPER_ERROR");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    postData.put("Error", "SERVICE_DISCONNECTED");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    postData.put("Error", "SERVICE_UNAVAILABLE");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    postData.put("Error", "FEATURE_NOT_SUPPORTED");
                } else {
                    postData.put("Error", "UNKNOWN_ERROR");
                }
            }
        } catch (JSONException e) {
        }

        // This failure JSON holds only the Error field and no purchase details.
        UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionFailed", postData.toString());
    }

    /**
     * Every ID is requested as an INAPP product; an empty array gives an empty list.
     */
    private List<QueryProductDetailsParams.Product> buildInAppProductList(String[] skuList) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : skuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }
        return productList;
    }

    /**
     * Details are cached even when no one-time offer exists, so such a product can still be bought
     * while its price getters return -1 or an empty string.
     */
    private void cacheProductDetailsPricing(ProductDetails details) {
        String productId = details.getProductId();
        mProductDetailsMap.put(productId, details);

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = getDefaultOneTimeOffer(details);
        if (offerDetails == null) {
            Log.w(TAG, "No one-time offer details for product: " + productId);
            return;
        }

        mLocalizedPrices.put(productId, offerDetails.getPriceAmountMicros());
        mLocalizedPricesWithSymbol.put(productId, offerDetails.getFormattedPrice());
        // Each call overwrites the shared currency code with this product's code.
        mCurrencyCode = offerDetails.getPriceCurrencyCode();
    }

    /**
     * Prefers the single one-time offer, falls back to the first entry of the offer list, and
     * returns null when neither is available.
     */
    private ProductDetails.OneTimePurchaseOfferDetails getDefaultOneTimeOffer(ProductDetails details) {
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();
        if (offerDetails != null) {
            return offerDetails;
        }

        List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
        if (offers != null && !offers.isEmpty()) {
            return offers.get(0);
        }

        return null;
    }

    /**
     * The offer token is attached only when one exists and is non-empty; the flow is shown over
     * Unity's current activity and its result comes back through onPurchasesUpdated.
     */
    private void launchBillingFlowForProduct(ProductDetails details) {
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = getDefaultOneTimeOffer(details);
        if (offerDetails != null) {
            String offerToken = offerDetails.getOfferToken();
            if (offerToken != null && !offerToken.isEmpty()) {
                productParams.setOfferToken(offerToken);
            }
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
                .build();
        mBillingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
    }

    /**
     * True when any of the purchase's product IDs appears in the non-consumable array; the
     * consumable array is not consulted, so unlisted IDs count as consumable.
     */
    private boolean isPurchaseNonConsumable(Purchase purchase) {
        List<String> products = purchase.getProducts();
        for (String productId : products) {
            if (arrayContains(mNonConsumableSkuList, productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both strings must be non-null. An empty string gives an empty array and "gem,coin" gives
     * {"gem","coin"}; spaces are not trimmed, and split drops trailing empty entries, so "gem,"
     * gives {"gem"}.
     */
    public static void initBilling(String publicKey, String inAppConsumable, String inAppNonConsumable) {
        sInstance = new IapPlugin();

        String[] consumable = (inAppConsumable.length() >= 1)
                ? inAppConsumable.split(",") : new String[0];
        String[] nonConsumable = (inAppNonConsumable.length() >= 1)
                ? inAppNonConsumable.split(",") : new String[0];

        sInstance.initialize(publicKey, consumable, nonConsumable);
    }

    private void initialize(String publicKey,String[] consumableSkuList ,String[] nonConsumableSkuList)
    {
        mPublicKey = publicKey;
        mConsumableSkuList = consumableSkuList;
        mNonConsumableSkuList = nonConsumableSkuList;

        Log.i(TAG, "Initialize consumable: " + consumableSkuList.length);
        Log.i(TAG, "Initialize non consumable: " + nonConsumableSkuList.length);

        // Pending one-time purchases are enabled, which the billing library requires for one-time
        // products.
        PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        // Built on Unity's current activity with automatic service reconnection, so callers only
        // check isReady rather than reconnecting themselves.
        mBillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .enablePendingPurchases(pendingParams)
                .enableAutoServiceReconnection()
                .setListener(this /* listener */)
                .build();

        // Connection is asynchronous: initBilling returns at once and IsHelperSetup stays false
        // until a callback below sets it.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                // Any other response leaves the helper unready, so buyProduct keeps reporting
                // failure and the price getters keep returning neutral values.
                if (response == BillingClient.BillingResponseCode.OK ) {
                    //First, collect all the SKU on the list
                    List<String> skuList = new ArrayList<>();
                    skuList.addAll(Arrays.asList(getConsumableSkuList(IapPlugin.this)));
                    skuList.addAll(Arrays.asList(getNonConsumableSkuList(IapPlugin.this)));

                    // With no products to look up there is nothing to wait for, so the helper is
                    // marked ready at once.
                    if(skuList.isEmpty())
                    {
                        setHelperSetup(IapPlugin.this, true);
                        return;
                    }

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(buildInAppProducts(IapPlugin.this, skuList.toArray(new String[0])))
                                    .build();

                    getBillingClient(IapPlugin.this).queryProductDetailsAsync(
                            queryProductDetailsParams, new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                     @NonNull QueryProductDetailsResult productDetailsResult) {
                                    // A failed details query also leaves the helper unready.
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        Log.w(TAG, "queryProductDetailsAsync failed: " + billingResult.getDebugMessage());
                                        return;
                                    }

                                    List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                                    // Readiness is set whenever a list comes back, even if some
                                    // requested products are missing from it.
                                    if (productDetailsList != null) {
                                        for (ProductDetails details : productDetailsList) {
                                            cacheDetails(IapPlugin.this, details);
                                        }
                                        setHelperSetup(IapPlugin.this, true);
                                    }

                                    // Products the store could not return are only logged; they
                                    // simply have no cached details or prices.
                                    if (productDetailsResult.getUnfetchedProductList() != null) {
                                        for (UnfetchedProduct product : productDetailsResult.getUnfetchedProductList()) {
                                            Log.w(TAG, "Unfetched product: " + product.getProductId() + ", status=" + product.getStatusCode());
                                        }
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Queries owned in-app purchases only; the listener is called asynchronously by the billing
     * client.
     */
    private void queryInAppPurchases(PurchasesResponseListener listener) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        mBillingClient.queryPurchasesAsync(params, listener);
    }

    /**
     * Cached details launch the flow directly; otherwise one product is queried, cached and then
     * launched. A failed or empty query is only logged, so no OnTransactionFailed reaches the game
     * in that case.
     */
    private void launchPurchaseFlow(final String sku) {
        ProductDetails details = mProductDetailsMap.get(sku);
        if (details != null) {
            launchBillingFlowForProduct(details);
            return;
        }

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(buildInAppProductList(new String[]{sku}))
                .build();

        mBillingClient.queryProductDetailsAsync(queryParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                 @NonNull QueryProductDetailsResult productDetailsResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "queryProductDetailsAsync failed for " + sku);
                    return;
                }

                List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                if (productDetailsList == null || productDetailsList.isEmpty()) {
                    Log.d(TAG, "No product details for: " + sku);
                    return;
                }

                // Only the first returned details object is used, since exactly one ID was
                // requested.
                ProductDetails productDetails = productDetailsList.get(0);
                cacheDetails(IapPlugin.this, productDetails);
                launchBillingFlow(IapPlugin.this, productDetails);
            }
        });
    }

    /**
     * Static wrapper used from the anonymous listeners to reach the private handlePurchase.
     */
    public static void handleOwnedPurchase(IapPlugin p, Purchase purchase)
    {
        p.handlePurchase(purchase);
    }

    /**
     * The signature is checked first, and a failure sends INVALID_SIGNATURE without acknowledging
     * or consuming. A non-consumable that is already acknowledged is reported as restored,
     * otherwise it is acknowledged; everything else is consumed.
     */
    private void handlePurchase(Purchase purchase)
    {
        JSONObject purchaseObj = getResponseFromPurchase(purchase);

        if(!isPurchaseSignatureValid(purchase))
        {
            try {
                purchaseObj.put("Error", "INVALID_SIGNATURE");
            } catch (JSONException e) {
            }
            UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionFailed", purchaseObj.toString());
            return;
        }

        if(isPurchaseNonConsumable(purchase))
        {
            Log.d("IAB", "non consumable iAP OnTransactionComplete");
            if (purchase.isAcknowledged()) {
                UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionRestored", purchaseObj.toString());
            } else {
                acknowledgePurchase(purchase, purchaseObj);
            }
            return;
        }

        Log.d("IAB", "consume IAP");
        consumePurchase(purchase, purchaseObj);
    }

    /**
     * Goes through sInstance, which is normally this same object. Only PURCHASED entries are
     * handled, so pending purchases are left for a later query, and consumables found here are
     * consumed as part of the restore.
     */
    private void queryPreviousPurchases() {
        Log.i("IAB", "Restoring Purchases");
        sInstance.queryInAppPurchases(new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                Log.i("IAB", "restorePurchases count " + purchases.size());
                for (Purchase purchase : purchases) {
                    Log.i("IAB", "Purchased product ID: " + purchase.getProducts().toString());

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        handleOwnedPurchase(getInstance(), purchase);
                    }
                }
            }
        });
    }

    /**
     * The outcome is reported only from the asynchronous consume callback.
     */
    private void consumePurchase(Purchase purchase, JSONObject purchaseObj) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionComplete", purchaseObj.toString());
                } else {
                    try {
                        // On failure, the string the callback receives as its second argument is
                        // stored as the Error field.
                        purchaseObj.put("Error", outToken);
                    } catch (JSONException e) {
                    }
                    UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionFailed", purchaseObj.toString());
                }
            }
        };

        mBillingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Static wrapper that lets resetPurchases reach the private consumePurchase.
     */
    public static void consumeOwnedPurchase(IapPlugin p, Purchase purchase, JSONObject purchaseObj)
    {
        p.consumePurchase(purchase, purchaseObj);
    }

    /**
     * Static wrapper letting the details callback start the billing flow.
     */
    public static void launchBillingFlow(IapPlugin p, ProductDetails details)
    {
        p.launchBillingFlowForProduct(details);
    }

    /**
     * Returns a raw List so that the caller in initialize can pass it straight to setProductList.
     */
    public static List buildInAppProducts(IapPlugin p, String[] skuList)
    {
        return p.buildInAppProductList(skuList);
    }

    public static IapPlugin getInstance()
    {
        return sInstance;
    }

    /**
     * Exposes the client to the setup callback in initialize, which queries product details
     * through it.
     */
    public static BillingClient getBillingClient(IapPlugin p)
    {
        return p.mBillingClient;
    }

    /**
     * Called with true from the setup callbacks once details are cached or nothing needs fetching.
     */
    public static void setHelperSetup(IapPlugin p, boolean isSetup)
    {
        p.mIsHelperSetup = isSetup;
    }

    /**
     * Routes a details object into the product and price caches.
     */
    public static void cacheDetails(IapPlugin p, ProductDetails details)
    {
        p.cacheProductDetailsPricing(details);
    }

    /**
     * Returns the array itself, not a copy.
     */
    public static String[] getConsumableSkuList(IapPlugin p)
    {
        return p.mConsumableSkuList;
    }

    /**
     * Returns the array itself, not a copy; together with the consumable array it forms the
     * details query.
     */
    public static String[] getNonConsumableSkuList(IapPlugin p)
    {
        return p.mNonConsumableSkuList;
    }
}
