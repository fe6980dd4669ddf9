// Stand-in for the ad network SDK's ad callbacks (no registry serves the SDK).
package com.bvznimpz.hkhxxjyt230802;

public interface AdListener {
    void onAdCached(AdConfig.AdType adType);

    void noAdListener();

    void onAdShowing();

    void onAdClosed();

    void onAdLoadingListener();

    void onAdLoadedListener();

    void onCloseListener();

    void onAdExpandedListner();

    void onAdClickedListener();

    void onIntegrationError(String message);

    void onAdError(String message);
}
