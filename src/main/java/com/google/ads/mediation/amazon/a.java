/*
 * Builds APS bid requests and turns their results into JSON strings for the bidding signal. d
 * chooses the APS format from the Google ad format, loads the ad, and passes either bid JSON or
 * error JSON from e to a callback of type c. Banner bids also carry the ad's width and height. The
 * remaining static methods are thin wrappers over the JSON builders f and g, plus the log tag.
 */
package com.google.ads.mediation.amazon;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.aps.ads.ApsAd;
import com.amazon.aps.ads.ApsAdError;
import com.amazon.aps.ads.ApsAdNetworkInfo;
import com.amazon.aps.ads.ApsAdRequest;
import com.amazon.aps.ads.listeners.ApsAdRequestListener;
import com.amazon.aps.ads.model.ApsAdFormat;
import com.amazon.aps.ads.model.ApsAdNetwork;
import com.google.android.gms.ads.AdFormat;
import com.alvolor.helpchatter.ApsRequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class a {

    /**
     * Log tag returned by a() for the warnings logged when a request fails.
     */
    public static final String a_4 = a.class.getSimpleName();

    public static String a() {
        return a_4;
    }

    /**
     * c builds bid JSON without a size, and b builds it with a size.
     */
    public static String c(String pricePoint, String bidInfo) {
        return g(pricePoint, bidInfo);
    }

    public static String b(String pricePoint, String bidInfo, int width, int height) {
        return f(pricePoint, bidInfo, width, height);
    }

    // Requests an APS bid for the slot and reports it, or an error, as JSON.
    public static void d(String slotId, AdFormat adFormat, ApsAdFormat apsAdFormat, ApsRequestBuilder apsClient, c callback) {
        // Every request is tagged with ADMOB network info before its format is set.
        ApsAdRequest request = apsClient.createRequest(slotId, new ApsAdNetworkInfo(ApsAdNetwork.ADMOB));

        // For interstitial and rewarded ads the format is fixed here, and the apsAdFormat argument
        // is ignored.
        if (adFormat == AdFormat.INTERSTITIAL || adFormat == AdFormat.REWARDED) {
            if (adFormat == AdFormat.INTERSTITIAL) {
                request.setApsAdFormat(ApsAdFormat.INTERSTITIAL);
            } else {
                request.setApsAdFormat(ApsAdFormat.REWARDED_VIDEO);
            }

            request.loadAd(new ApsAdRequestListener() {
                @Override
                public void onSuccess(@NonNull ApsAd ad) {
                    callback.a(a.c(ad.getPricePoint(), ad.getBidInfo()));
                }

                @Override
                public void onFailure(@NonNull ApsAdError error) {
                    Log.w(a.a(), error.getMessage());
                    // The failure's error code name is sent as third_party_sdk_error inside error
                    // JSON.
                    callback.a(a.e("3P_SDK_ERROR", error.getCode().name()));
                }
            });
        } else if (adFormat == AdFormat.BANNER) {
            // Banners need the APS format from the caller; without it, error JSON is returned and
            // no request is made.
            if (apsAdFormat == null) {
                callback.a(a.e("INVALID_AMAZON_AD_SLOT_SIZE", null));
                return;
            }
            request.setApsAdFormat(apsAdFormat);
            request.loadAd(new ApsAdRequestListener() {
                @Override
                public void onSuccess(@NonNull ApsAd ad) {
                    // Width and height come from the first DTB ad in the response.
                    callback.a(a.b(
                            ad.getPricePoint(), ad.getBidInfo(),
                            ad.getDTBAds().get(0).getWidth(),
                            ad.getDTBAds().get(0).getHeight())
                    );
                }

                @Override
                public void onFailure(@NonNull ApsAdError error) {
                    Log.w(a.a(), error.getMessage());
                    callback.a(a.e("3P_SDK_ERROR", error.getCode().name()));
                }
            });
        } else {
            // Any format other than banner, interstitial and rewarded gets error JSON without a
            // request.
            callback.a(a.e("UNSUPPORTED_AD_FORMAT", null));
        }
    }

    @NonNull
    public static String e(String s, @Nullable String errorCode) {
        JSONObject outObj = new JSONObject();
        try {
            outObj.put("adapter_error", s);
            if (s.equals("3P_SDK_ERROR")) {
                outObj.put("third_party_sdk_error", errorCode);
            }
        } catch (JSONException e2) {
            return outObj.toString();
        }
        return outObj.toString();
    }

    /**
     * Receives a single JSON string, whether it holds a bid or an error.
     */
    public static interface c {
        public void a(String data);
    }

    /**
     * Writes winning_bid_price_encoded, ad_id, width and height; output stays whatever was put
     * before any JSONException.
     */
    public static String f(String winningBidPrice, String adId, int width, int height) {
        JSONObject outObj = new JSONObject();
        try{
            outObj.put("winning_bid_price_encoded", winningBidPrice);
            outObj.put("ad_id", adId);
            outObj.put("width", width);
            outObj.put("height", height);
        } catch (JSONException e2) {
            return outObj.toString();
        }
        return outObj.toString();
    }

    /**
     * Same as f, but without the width and height keys; used for interstitial and rewarded bids.
     */
    public static String g(String winningBidPrice, String adId) {
        JSONObject outObj = new JSONObject();
        try{
            outObj.put("winning_bid_price_encoded", winningBidPrice);
            outObj.put("ad_id", adId);
        } catch (JSONException e2) {
            return outObj.toString();
        }
        return outObj.toString();
    }
}
