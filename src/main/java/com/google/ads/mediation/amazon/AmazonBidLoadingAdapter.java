/*
 * Supplies Amazon APS bids as bidding signals and loads the winning banner, interstitial and
 * rewarded ads through loader objects. initialize starts the APS SDK with the app ID taken from
 * the mediation configurations. When preloading is on, it then requests a bid for each
 * configuration that has a slot ID and stores the results in the static map h. collectSignals
 * first takes and removes a stored bid for the slot, starting a replacement request, and otherwise
 * asks a.d for a fresh bid. Bids and error JSON both reach the caller through
 * SignalCallbacks.onSuccess.
 */
package com.google.ads.mediation.amazon;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.amazon.aps.ads.Aps;
import com.amazon.aps.ads.model.ApsAdFormat;
import com.amazon.aps.ads.model.ApsInitConfig;
import com.amazon.aps.ads.model.ApsInitializationStatus;
import com.amazon.aps.ads.model.ApsMraidPolicy;
import com.amazon.aps.ads.model.ApsMraidVersion;
import com.amazon.aps.shared.util.ApsResult;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.SDKUtilities;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.rtb.RtbAdapter;
import com.google.android.gms.ads.mediation.rtb.RtbSignalData;
import com.google.android.gms.ads.mediation.rtb.SignalCallbacks;
import com.alvolor.helpchatter.ApsConfigHolder;
import com.alvolor.helpchatter.ApsRequestBuilder;
import com.alvolor.helpchatter.BannerBidLoader;
import com.alvolor.helpchatter.InterstitialBidLoader;
import com.alvolor.helpchatter.MediationParams;
import com.alvolor.helpchatter.RewardedBidLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bidding adapter that supplies Amazon APS bids as signals to Google Mobile Ads.
 */
public class AmazonBidLoadingAdapter extends RtbAdapter {

    /**
     * Used as the log tag for the version-parsing warnings.
     */
    public static final String f = AmazonBidLoadingAdapter.class.getSimpleName();

    /**
     * Static preloading switch shared by every instance; disableBidsPreloading clears it and
     * nothing here sets it back.
     */
    public static boolean g = true;
    /**
     * Each load method replaces the loader held in b, c or d, so only the latest load per format
     * is kept.
     */
    @VisibleForTesting public BannerBidLoader b;
    public InterstitialBidLoader c;
    public RewardedBidLoader d;

    /**
     * One request builder shared by every a.d call and every loader this adapter creates.
     */
    public final ApsRequestBuilder e = new ApsRequestBuilder();
    // Preloaded bids by slot id, handed out on the next signal request for that slot.
    public static final Map<String, String> h  = new HashMap<>();

    /**
     * Affects only later checks: an initialization callback that runs afterwards skips preloading,
     * and later collectSignals calls skip h.
     */
    public static void disableBidsPreloading() {
        g = false;
    }

    /**
     * Stores under the map's lock; a later result for the same slot replaces the earlier one.
     * Because a.d reports failures through the same callback, error JSON can be stored here too
     * and later handed out as a signal.
     */
    public static void g(String slotId, String bid) {
        synchronized (h) {
            h.put(slotId, bid);
        }
    }

    @Override
    public void collectSignals(@NonNull RtbSignalData signalData, @NonNull SignalCallbacks callbacks) {
        // A missing slot is reported as error JSON through onSuccess, not as a failure, and no APS
        // request is made.
        final String slotId = MediationParams.getSlotId(signalData);
        if (TextUtils.isEmpty(slotId)) {
            callbacks.onSuccess(a.e("MISSING_SLOT_ID", null));
            return;
        }
        final AdFormat format = MediationParams.getFormat(signalData);
        final ApsAdFormat apsFormat = MediationParams.getApsFormat(signalData);

        if (g) {
            final String cachedBid;
            synchronized (h) {
                // Removing inside the lock means two concurrent requests for one slot cannot both
                // receive the same stored bid.
                cachedBid = h.remove(slotId);
                if (cachedBid != null) {
                    // Refill the cache for the next request on this slot.
                    d(slotId, format, apsFormat);
                }
            }
            // The callback runs outside the lock, so the caller's code never holds h.
            if (cachedBid != null) {
                callbacks.onSuccess(cachedBid);
                return;
            }
        }
        // Reached when preloading is off or no bid is stored for the slot; the caller then waits
        // for a live APS request.
        c(slotId, format, apsFormat, callbacks);
    }

    /**
     * Sends the fresh result, bid or error JSON, straight to the signal callback.
     */
    public final void c(String slotId, AdFormat format, ApsAdFormat apsFormat, SignalCallbacks callbacks) {
        a.d(slotId, format, apsFormat, e, callbacks::onSuccess);
    }

    /**
     * Same request as c, but the result is kept in h for a later collectSignals call instead of
     * being returned.
     */
    public final void d(String slotId,AdFormat format, ApsAdFormat apsFormat) {
        a.d(slotId, format, apsFormat, e, bid -> g(slotId, bid));
    }

    /**
     * Configurations without a slot ID are skipped; each of the rest starts its own asynchronous
     * preload request.
     */
    public final void e(List<MediationConfiguration> adConfigurations) {
        for (MediationConfiguration adConfig : adConfigurations) {
            final String slotId = MediationParams.getSlotId(adConfig);
            if (TextUtils.isEmpty(slotId)) continue;
            d(slotId, adConfig.getFormat(), MediationParams.getApsFormat(adConfig));
        }
    }

    /**
     * Called from the Aps.initialize callback. Preload requests are only started, so success is
     * reported without waiting for any bid to arrive.
     */
    public final void f(List<MediationConfiguration> adConfigurations,
                                   InitializationCompleteCallback completionCallback,
                                   ApsInitializationStatus apsInitializationStatus) {
        if (apsInitializationStatus.getResult() == ApsResult.SUCCESS) {
            if (g) {
                e(adConfigurations);
            }

            completionCallback.onInitializationSucceeded();
        } else {
            completionCallback.onInitializationFailed("Could not initialize Aps SDK");
        }
    }

    @VisibleForTesting
    @NonNull
    public VersionInfo getVersionInfo(String versionString) {
        String[] splits = versionString.split("\\.");

        if (splits.length >= 4) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]) * 100 + Integer.parseInt(splits[3]);

            return new VersionInfo(major, minor, micro);
        } else {
            String logMessage = String.format("Unexpected adapter version format: %s. " + "Returning 0.0.0 for adapter version.", versionString);

            Log.w(f, logMessage);
            return new VersionInfo(0, 0, 0);
        }
    }

    @Override
    @NonNull
    public VersionInfo getVersionInfo() {
        // The adapter version is a fixed string parsed by the overload above.
        return getVersionInfo("11.1.1.0");
    }

    /**
     * Copies the response's price point and bid info into a Bundle under the keys
     * "encoded_price_point" and "bid_info".
     */
    public static Bundle getAmazonExtrasBundle(DTBAdResponse dtbAdResponse) {
        Bundle bundle = new Bundle();
        String pricePoint = SDKUtilities.getPricePoint(dtbAdResponse);
        String bidInfo = SDKUtilities.getBidInfo(dtbAdResponse);
        bundle.putString("encoded_price_point", pricePoint);
        bundle.putString("bid_info", bidInfo);
        return bundle;
    }

    @Override
    @NonNull
    public VersionInfo getSDKVersionInfo() {
        // Only the third dash-separated part is used. Worked example: "x-y-9.2.1" yields "9.2.1",
        // which gives 9, 2 and 1; fewer than three dash parts give 0.0.0.
        String[] splits = AdRegistration.getVersion().split("-");
        if (splits.length < 3) {
            String logMessage = String.format("Unexpected SDK version format: %s. " + "Returning 0.0.0 for SDK version.", AdRegistration.getVersion());

            Log.w(f, logMessage);
            return new VersionInfo(0, 0, 0);
        }

        String sdkVersionString = splits[2];
        splits = sdkVersionString.split("\\.");

        // Parts past the third are ignored; fewer than three dot parts fall back to 0.0.0.
        if (splits.length >= 3) {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int micro = Integer.parseInt(splits[2]);

            return new VersionInfo(major, minor, micro);
        } else {
            String logMessage = String.format("Unexpected SDK version format: %s. " + "Returning 0.0.0 for SDK version.", sdkVersionString);

            Log.w(f, logMessage);
            return new VersionInfo(0, 0, 0);
        }
    }

    @Override
    public void initialize(@NonNull Context context,@NonNull InitializationCompleteCallback completionCallback, @NonNull List<MediationConfiguration> adConfigurations) {
        final String appKey = MediationParams.getAppId(adConfigurations);
        // Without an app ID the SDK is never started and initialization fails at once.
        if (TextUtils.isEmpty(appKey)) {
            completionCallback.onInitializationFailed("No app ID available for initialization. Please specify an app ID through your Admob/GAM UI.");
            return;
        }

        // A config placed in ApsConfigHolder beforehand is used as is; otherwise a default
        // ApsInitConfig is created.
        ApsInitConfig config  = ApsConfigHolder.config != null
                                    ? ApsConfigHolder.config
                                    : new ApsInitConfig();
        // The MRAID settings are applied before Aps.initialize so they are in place when the SDK
        // starts.
        Aps.setMraidSupportedVersions(ApsMraidVersion.MRAID_V1, ApsMraidVersion.MRAID_V2, ApsMraidVersion.MRAID_V3);
        Aps.setMraidPolicy(ApsMraidPolicy.CUSTOM);
        // Completion is reported asynchronously through f once APS finishes initializing.
        Aps.initialize(context, appKey, config, apsInitializationStatus -> f(adConfigurations, completionCallback, apsInitializationStatus));
   }

    @Override
    public void loadRtbBannerAd(@NonNull MediationBannerAdConfiguration adConfiguration, @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback) {
        // The banner loader receives only the callback and builder, while the interstitial and
        // rewarded loaders also receive the configuration.
        b = new BannerBidLoader(callback, e);
        b.load(adConfiguration);
    }

    @Override
    public void loadRtbInterstitialAd(@NonNull MediationInterstitialAdConfiguration adConfiguration, @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        c = new InterstitialBidLoader(adConfiguration, callback, e);
        c.load(adConfiguration);
    }

    @Override
    public void loadRtbRewardedAd(@NonNull MediationRewardedAdConfiguration adConfiguration, @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        d = new RewardedBidLoader(adConfiguration, callback, e);
        d.load(adConfiguration);
    }
}
