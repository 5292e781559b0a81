/*
 * Creates a Unity Ads BannerView for an activity, ad unit id and size, returned inside a
 * BannerAdWrapper.
 */
package com.alvolor.helpchatter;

import android.app.Activity;

import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

public class BannerAdFactory {
    public BannerAdWrapper createBanner(Activity activity, String adUnitId, UnityBannerSize size) {
        BannerView bannerView = new BannerView(activity, adUnitId, size);

        return new BannerAdWrapper(bannerView);
    }
}
