// Stand-in for the ad network SDK's entry point, which no package registry serves: only the
// members the app calls. There is no ad server, so every ad request ends in onAdError on the
// AdListener set through AdConfig, and no ad is ever cached.
package com.bvznimpz.hkhxxjyt230802;

import android.app.Activity;

public class Main {
    public Main(Activity activity) {
    }

    public void start360BannerAd(Activity activity) {
        fail();
    }

    public void startInterstitialAd(AdConfig.AdType adType) {
        fail();
    }

    public void showCachedAd(AdConfig.AdType adType) {
    }

    private void fail() {
        if (AdConfig.adListener != null) {
            AdConfig.adListener.onAdError("No ad server");
        }
    }
}
