// Stand-in for the ad network SDK's EULA callbacks (no registry serves the SDK).
package com.bvznimpz.hkhxxjyt230802;

public interface EulaListener {
    void showingEula();

    void optinResult(boolean accepted);
}
