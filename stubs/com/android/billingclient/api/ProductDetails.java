// Stand-in for Play Billing (the Play billing service cannot run here); see BillingClient.
// A product is made from its JSON, as the store lists it: productId, type,
// oneTimePurchaseOfferDetails {priceAmountMicros, priceCurrencyCode, formattedPrice, offerToken},
// oneTimePurchaseOfferDetailsList [...] and subscriptionOfferDetails [{offerTags, pricingPhases}].
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every field straight from the store's JSON and offers only the ID, type and offer getters,
 * while the Play Billing class also gives the name, title and description.
 */
public final class ProductDetails
{
    private final JSONObject json;

    public ProductDetails(String jsonString) throws JSONException
    {
        json = new JSONObject(jsonString);
    }

    public String getProductId() { return json.optString("productId"); }

    public String getProductType() { return json.optString("type"); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        JSONObject offer = json.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList()
    {
        JSONArray offers = json.optJSONArray("oneTimePurchaseOfferDetailsList");
        if (offers == null) { return null; }
        List<OneTimePurchaseOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) { list.add(new OneTimePurchaseOfferDetails(offers.optJSONObject(i))); }
        return list;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) { return null; }
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) { list.add(new SubscriptionOfferDetails(offers.optJSONObject(i))); }
        return list;
    }

    public static final class OneTimePurchaseOfferDetails
    {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) { this.json = json; }

        public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }

        public String getFormattedPrice() { return json.optString("formattedPrice"); }

        public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }

        public String getOfferToken() { return json.optString("offerToken"); }
    }

    /**
     * Only offer tags and pricing phases can be read here, while Play Billing also gives the base
     * plan ID, offer ID and offer token.
     */
    public static final class SubscriptionOfferDetails
    {
        private final JSONObject json;

        SubscriptionOfferDetails(JSONObject json) { this.json = json; }

        public List<String> getOfferTags()
        {
            List<String> tags = new ArrayList<>();
            JSONArray array = json.optJSONArray("offerTags");
            for (int i = 0; array != null && i < array.length(); i++) { tags.add(array.optString(i)); }
            return tags;
        }

        public PricingPhases getPricingPhases() { return new PricingPhases(json.optJSONArray("pricingPhases")); }
    }

    public static final class PricingPhases
    {
        private final JSONArray phases;

        PricingPhases(JSONArray phases) { this.phases = phases; }

        public List<PricingPhase> getPricingPhaseList()
        {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; phases != null && i < phases.length(); i++) { list.add(new PricingPhase(phases.optJSONObject(i))); }
            return list;
        }
    }

    /**
     * Only the price in micros and the currency can be read here, while Play Billing also gives
     * the formatted price, billing period, cycle count and recurrence mode.
     */
    public static final class PricingPhase
    {
        private final JSONObject json;

        PricingPhase(JSONObject json) { this.json = json; }

        public long getPriceAmountMicros() { return json.optLong("priceAmountMicros"); }

        public String getPriceCurrencyCode() { return json.optString("priceCurrencyCode"); }
    }
}
