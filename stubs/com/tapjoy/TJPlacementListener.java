// Stand-in for the Tapjoy SDK (ad service): a placement's listener.
package com.tapjoy;

public interface TJPlacementListener {
    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);
}
