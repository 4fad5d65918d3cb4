// Stand-in for Tapjoy's SDK: hears a placement's video play.
package com.tapjoy;

public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String errorString);

    void onVideoComplete(TJPlacement placement);
}
