// Stand-in for the Appnext ad SDK's close callback (no registry serves the SDK).
package com.appnext.appnextsdk;

public interface PopupClosedInterface {
    void popupClosed();
}
