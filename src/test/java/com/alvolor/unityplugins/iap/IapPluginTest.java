/*
 * Tests the billing plugin through BillingClient, whose static catalogue, payable and owned maps
 * each test fills by hand through product() and purchase(). The tests read the last Unity message
 * as kaIAPPlugin.Method(json). initBilling takes a base64 public key, then comma-separated
 * consumable ids, then non-consumable ids. Purchases are signed with the matching private key, so
 * the plugin's signature check passes, unless a test signs with a new key to make it fail. setUp
 * clears the plugin's static instance and the three maps, and it sets UnityPlayer.currentActivity,
 * which the plugin uses when it launches purchase flows.
 */
package com.alvolor.unityplugins.iap;

import static com.alvolor.unity.CustomUnityPlayerActivityTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alvolor.plugins.iaplogger.IAPLoggerHelper;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    /**
     * One key pair is shared by all tests, because generating an RSA key is slow. PUBLIC_KEY is
     * its X.509 encoding in base64, the format initBilling receives.
     */
    private static final KeyPair KEYS = newKeys();
    private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 1024 bits keeps generation quick; nothing here depends on the key size.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds the purchase JSON, with orderId "GPA." + token, and signs its UTF-8 bytes with
     * SHA1withRSA. The plugin verifies a purchase by checking this signature against the original
     * JSON with the public key.
     */
    static Purchase purchase(String productId, String token, PrivateKey key) throws Exception {
        String json = "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.alvolor.pocketfamily\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"" + token + "\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }

    /**
     * Adds a one-time product to the catalogue. Prices are in micros, so 1990000 stands for 1.99,
     * and the offer token is "offer-" + productId.
     */
    static void product(String productId, String type, long micros, String currency, String formatted) throws Exception {
        BillingClient.addProduct(new ProductDetails("{\"productId\":\"" + productId + "\",\"type\":\"" + type
                + "\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"" + currency
                + "\",\"formattedPrice\":\"" + formatted + "\",\"offerToken\":\"offer-" + productId + "\"}}"));
    }

    private static String last() {
        List<String> messages = unityMessages();
        // Fails with an index error if Unity received nothing, so call it only after a message is
        // expected.
        return messages.get(messages.size() - 1);
    }

    private static JSONObject lastPayload(String method) throws Exception {
        String message = last();
        String prefix = "kaIAPPlugin." + method + "(";
        assertTrue(message, message.startsWith(prefix));
        // Strips "kaIAPPlugin.Method(" and the closing parenthesis, leaving the JSON argument. The
        // assertion message shows the whole line when the method name differs.
        return new JSONObject(message.substring(prefix.length(), message.length() - 1));
    }

    @Before
    public void setUp() throws Exception {
        Field instance = IapPlugin.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Without this, getInstance would keep the client and cached prices from the previous
        // test.
        instance.set(null, null);
        for (String store : new String[]{"catalogue", "payable", "owned"}) {
            Field held = BillingClient.class.getDeclaredField(store);
            held.setAccessible(true);
            ((Map<?, ?>) held.get(null)).clear();
        }
        // An activity that is built but not set up is enough to host a purchase flow.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void setupCachesPricesForUnity() throws Exception {
        assertFalse(IapPlugin.IsHelperSetup());
        // Before setup every price query answers -1.
        assertEquals(-1, IapPlugin.GetLocalizedPrice("p1.coins"), 0);
        product("p1.coins", "inapp", 1990000, "EUR", "€1.99");

        // The unknown id has no catalogue entry, and setup still succeeds; only that id's price
        // stays empty.
        IapPlugin.initBilling(PUBLIC_KEY, "p1.coins,p1.unknown", "");

        assertTrue(IapPlugin.IsHelperSetup());
        // Converted from micros: 1990000 / 1,000,000 = 1.99, with the currency code and symbol
        // taken from the same offer.
        assertEquals(1.99, IapPlugin.GetLocalizedPrice("p1.coins"), 1e-9);
        assertEquals("€1.99", IapPlugin.GetPrice("p1.coins"));
        assertEquals("EUR", IapPlugin.GetPriceCurrencyCode());
        assertEquals(Currency.getInstance("EUR").getSymbol(), IapPlugin.GetCurrencySymbol());
        assertEquals(-1, IapPlugin.GetLocalizedPrice("p1.unknown"), 0);
        assertEquals("", IapPlugin.GetPrice("p1.unknown"));
    }

    @Test
    public void buyingBeforeSetupFailsAtOnce() {
        IapPlugin.buyProduct("p2.coins");

        // Without billing setup, the purchase fails at once with an empty payload.
        assertEquals("kaIAPPlugin.OnTransactionFailed()", last());
    }

    @Test
    public void consumableIsConsumedAndReported() throws Exception {
        product("p3.coins", "inapp", 990000, "USD", "$0.99");
        // With false, the purchase is handed to the next buy flow.
        // ownedConsumableIsConsumedOnResume passes true and finds the purchase without buying.
        BillingClient.addPurchase(purchase("p3.coins", "t3", KEYS.getPrivate()), false);
        // p3.coins is in the consumable list, so the completed purchase is consumed.
        IapPlugin.initBilling(PUBLIC_KEY, "p3.coins", "");

        IapPlugin.buyProduct("p3.coins");
        JSONObject done = lastPayload("OnTransactionComplete");
        assertEquals("p3.coins", done.getString("SkuID"));
        assertEquals("GPA.t3", done.getString("OrderID"));
        assertEquals(0.99, done.getDouble("PriceLocalized"), 1e-9);
        assertEquals("USD", done.getString("PriceCurrencyCode"));

        // consumed, so nothing is owned and the next flow is not paid
        IapPlugin.restorePurchases();
        IapPlugin.buyProduct("p3.coins");
        // restorePurchases sent nothing, since the consumed purchase is no longer owned. The count
        // is the completion plus the failed second flow.
        assertEquals(2, unityMessages().size());
        assertEquals("USER_CANCELED", lastPayload("OnTransactionFailed").getString("Error"));
    }

    @Test
    public void nonConsumableIsAcknowledgedThenRestored() throws Exception {
        product("p4.noads", "inapp", 2990000, "USD", "$2.99");
        BillingClient.addPurchase(purchase("p4.noads", "t4", KEYS.getPrivate()), false);
        // The id is in the third argument, so it is a non-consumable: it is acknowledged and kept,
        // not consumed.
        IapPlugin.initBilling(PUBLIC_KEY, "", "p4.noads");

        IapPlugin.buyProduct("p4.noads");
        assertEquals("p4.noads", lastPayload("OnTransactionComplete").getString("SkuID"));

        IapPlugin.buyProduct("p4.noads"); // ITEM_ALREADY_OWNED: owned purchases are queried again
        assertEquals("p4.noads", lastPayload("OnTransactionRestored").getString("SkuID"));
        IapPlugin.restorePurchasesOnLaunch();
        // restorePurchasesOnLaunch reports the still-owned item once more as restored.
        assertEquals(3, unityMessages().size());
        assertEquals("p4.noads", lastPayload("OnTransactionRestored").getString("SkuID"));
        IapPlugin.checkConsumeProduct(); // a non-consumable is left alone on resume
        assertEquals(3, unityMessages().size());

        IapPlugin.resetPurchases();
        // resetPurchases reports the owned item as completed, and afterwards restorePurchases adds
        // no message, so nothing is left owned to restore.
        assertEquals("p4.noads", lastPayload("OnTransactionComplete").getString("SkuID"));
        IapPlugin.restorePurchases();
        assertEquals(4, unityMessages().size());
    }

    @Test
    public void badSignatureIsNeverConsumed() throws Exception {
        product("p5.coins", "inapp", 990000, "USD", "$0.99");
        // The signature comes from a fresh key that does not match PUBLIC_KEY, so verification
        // fails.
        BillingClient.addPurchase(purchase("p5.coins", "t5", newKeys().getPrivate()), false);
        IapPlugin.initBilling(PUBLIC_KEY, "p5.coins", "");

        IapPlugin.buyProduct("p5.coins");
        assertEquals("INVALID_SIGNATURE", lastPayload("OnTransactionFailed").getString("Error"));

        IapPlugin.resetPurchases(); // still owned, but reset skips it
        // Only the failure message exists, so the item was neither consumed nor reported.
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void ownedConsumableIsConsumedOnResume() throws Exception {
        BillingClient.addPurchase(purchase("p6.potion", "t6", KEYS.getPrivate()), true);
        IapPlugin.initBilling(PUBLIC_KEY, "p6.potion", "");

        // The owned consumable is consumed and reported as completed. The second call finds
        // nothing owned and adds no message.
        IapPlugin.checkConsumeProduct();
        assertEquals("p6.potion", lastPayload("OnTransactionComplete").getString("SkuID"));
        IapPlugin.checkConsumeProduct();
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void failedFlowsNameTheirError() throws Exception {
        IapPlugin.initBilling(PUBLIC_KEY, "", "");

        // A null purchase list with an error code is reported as a failure. In these three cases,
        // an empty debug message gives the response code's name, with ERROR shown as
        // UNKNOWN_ERROR, while a non-empty message is passed through as is.
        IapPlugin.getInstance().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, ""), null);
        assertEquals("ITEM_UNAVAILABLE", lastPayload("OnTransactionFailed").getString("Error"));
        IapPlugin.getInstance().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Bad offer"), null);
        assertEquals("Bad offer", lastPayload("OnTransactionFailed").getString("Error"));
        IapPlugin.getInstance().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR, ""), null);
        assertEquals("UNKNOWN_ERROR", lastPayload("OnTransactionFailed").getString("Error"));
    }

    @Test
    public void loggerReportsPurchasesAndPrices() throws Exception {
        product("p8.coins", "inapp", 990000, "USD", "$0.99");
        // This subscription has a trial-tagged GBP offer and an untagged offer with a free phase
        // followed by 4990000 USD. The subscription price reported below is that 4990000 USD
        // phase.
        BillingClient.addProduct(new ProductDetails("{\"productId\":\"p8.vip\",\"type\":\"subs\",\"subscriptionOfferDetails\":["
                + "{\"offerTags\":[\"trial\"],\"pricingPhases\":[{\"priceAmountMicros\":100000,\"priceCurrencyCode\":\"GBP\"}]},"
                + "{\"offerTags\":[],\"pricingPhases\":[{\"priceAmountMicros\":0,\"priceCurrencyCode\":\"USD\"},"
                + "{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\"}]}]}"));
        IapPlugin.initBilling(PUBLIC_KEY, "", "");
        // The logger queries prices through the plugin's own billing client, so it sees the same
        // catalogue.
        IAPLoggerHelper.Initialize(IapPlugin.getBillingClient(IapPlugin.getInstance()));
        Purchase purchase = purchase("p8.coins", "t8", KEYS.getPrivate());

        IAPLoggerHelper.HandlePurchase(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        // A successful purchase is sent with the original JSON as "receipt", next to its
        // signature.
        JSONObject content = new JSONObject(last().substring("IAPLogger.OnSuccessfulPurchase(".length(), last().length() - 1));
        assertEquals(purchase.getOriginalJson(), content.getString("receipt"));
        assertEquals(purchase.getSignature(), content.getString("signature"));
        BillingResult cancelled = new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "");
        IAPLoggerHelper.HandlePurchase(cancelled, null);
        // A failure is sent as the BillingResult's toString, not as JSON.
        assertEquals("IAPLogger.OnFailedPurchase(" + cancelled + ")", last());

        IAPLoggerHelper.getItemPrice("p8.coins");
        // Item prices are sent as micros;currencyCode, not as a formatted price.
        assertEquals("IAPLogger.SaveItemPrice(990000;USD)", last());
        IAPLoggerHelper.getItemPrice("p8.vip"); // a subscription is no in-app product
        assertEquals("IAPLogger.SaveItemPrice(-1;N/A)", last());
        IAPLoggerHelper.getSubscriptionPrice("p8.vip");
        assertEquals("IAPLogger.SaveItemPrice(4990000;USD)", last());
        IAPLoggerHelper.getSubscriptionPrice("p8.coins");
        // Asking for the subscription price of an in-app product gets the same -1;N/A answer as a
        // missing product.
        assertEquals("IAPLogger.SaveItemPrice(-1;N/A)", last());
    }
}
