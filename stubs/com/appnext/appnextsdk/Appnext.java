// Stand-in for the Appnext ad SDK, which no package registry serves: only the members the app
// calls. There is no ad server: the bubble is a shown/hidden state and the cached ad is blank.
package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext {
    private boolean bubbleVisible;
    private OnAdLoadInterface adLoadInterface;
    private PopupClosedInterface popupClosedInterface;

    public Appnext(Context context) {
    }

    public void setAppID(String appId) {
    }

    public void setAdLoadInterface(OnAdLoadInterface adLoadInterface) {
        this.adLoadInterface = adLoadInterface;
    }

    public void setPopupClosedCallback(PopupClosedInterface popupClosedInterface) {
        this.popupClosedInterface = popupClosedInterface;
    }

    /** The blank ad is there at once; the load listener, if set, is told. */
    public void cacheAd() {
        if (adLoadInterface != null) {
            adLoadInterface.adLoaded();
        }
    }

    public void showBubble() {
        bubbleVisible = true;
    }

    /** Hides the bubble and tells the popup-closed callback, if set. */
    public void hideBubble() {
        bubbleVisible = false;
        if (popupClosedInterface != null) {
            popupClosedInterface.popupClosed();
        }
    }

    public boolean isBubbleVisible() {
        return bubbleVisible;
    }
}
