// Stand-in for the ad network SDK's configuration, which no package registry serves: only the
// members the app calls. It keeps the AdListener that Main reports to; the other settings go
// nowhere, since there is no ad server.
package com.bvznimpz.hkhxxjyt230802;

public class AdConfig {
    public enum EulaLanguage { ENGLISH }

    public enum AdType { smartwall }

    static AdListener adListener;

    public static void setAppId(int appId) {
    }

    public static void setApiKey(String apiKey) {
    }

    public static void setEulaListener(EulaListener listener) {
    }

    public static void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public static void setCachingEnabled(boolean enabled) {
    }

    public static void setPlacementId(int placementId) {
    }

    public static void setEulaLanguage(EulaLanguage language) {
    }
}
