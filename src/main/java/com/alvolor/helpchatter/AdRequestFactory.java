/*
 * Builds ad requests from an AdConfig: every request gets the config's request agent and its
 * network extras bundle keyed by AdMobAdapter, and an ad string is set only when one is given.
 */
package com.alvolor.helpchatter;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdRequestFactory {

    public AdConfig config;

    public AdRequestFactory(AdConfig config) {
        this.config = config;
    }

    public AdRequest buildRequest() {
        return newRequestBuilder().build();
    }

    public AdRequest buildRequestWithAdString(String adString) {
        // An empty string falls back to a plain request, so setAdString never receives an empty
        // value; adString must not be null.
        if (adString.isEmpty()) {
            return buildRequest();
        } else {
            return newRequestBuilder()
                    .setAdString(adString)
                    .build();
        }
    }

    public AdRequest.Builder newRequestBuilder() {
        AdRequest.Builder requestBuilder = new AdRequest.Builder()
                .setRequestAgent(config.getRequestAgent());

        requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, config.getNetworkExtras());

        return requestBuilder;
    }
}
