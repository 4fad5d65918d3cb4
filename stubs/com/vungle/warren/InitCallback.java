// Stand-in for Vungle's ad SDK: hears how init went and which auto-cached ads are ready.
package com.vungle.warren;

public interface InitCallback {
    void onSuccess();

    void onError(Throwable throwable);

    void onAutoCacheAdAvailable(String placementId);
}
