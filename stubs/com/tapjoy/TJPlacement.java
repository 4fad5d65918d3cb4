// Stand-in for Tapjoy's SDK: a placement. Its content loads unless the name is empty or the SDK is
// not connected. Shown, content with a video listener plays its video through; content without one
// is an offerwall, where the user earns 10 units of currency before closing it. With the setting
// tapjoy.reward=<itemId>:<quantity>, shown content has a reward button that the user presses before
// closing it, which sends onRewardRequest with that item and quantity.
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean available;
    private boolean ready;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void requestContent() {
        Log.d(Tapjoy.TAG, "requestContent " + name);
        if (!Tapjoy.isConnected() || name == null || name.isEmpty()) {
            Tapjoy.main.post(() -> listener.onRequestFailure(this, new TJError(204, "no content")));
            return;
        }
        Tapjoy.main.post(() -> {
            available = true;
            listener.onRequestSuccess(this);
        });
        Tapjoy.main.post(() -> {
            ready = true;
            listener.onContentReady(this);
        });
    }

    public boolean isContentAvailable() {
        return available;
    }

    public boolean isContentReady() {
        return ready;
    }

    public void showContent() {
        Log.d(Tapjoy.TAG, "showContent " + name + (ready ? "" : ": not ready"));
        if (!ready) {
            return;
        }
        ready = false;
        available = false;
        TJPlacementVideoListener video = videoListener;
        Tapjoy.main.post(() -> listener.onContentShow(this));
        if (video != null) {
            Tapjoy.main.post(() -> video.onVideoStart(this));
            Tapjoy.main.post(() -> video.onVideoComplete(this));
        } else {
            Tapjoy.main.post(() -> Tapjoy.balance += 10);
        }
        String reward = System.getProperty("tapjoy.reward");
        if (reward != null) {
            String[] itemAndQuantity = reward.split(":");
            Tapjoy.main.post(() -> listener.onRewardRequest(this, new TJActionRequest() {}, itemAndQuantity[0], Integer.parseInt(itemAndQuantity[1])));
        }
        Tapjoy.main.post(() -> listener.onContentDismiss(this));
    }
}
