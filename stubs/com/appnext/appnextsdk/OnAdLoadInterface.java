// Stand-in for the Appnext ad SDK's load callback (no registry serves the SDK).
package com.appnext.appnextsdk;

public interface OnAdLoadInterface {
    void adLoaded();
}
