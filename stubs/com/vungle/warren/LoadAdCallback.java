// Stand-in for Vungle's ad SDK: hears whether an ad loaded.
package com.vungle.warren;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, Throwable throwable);
}
