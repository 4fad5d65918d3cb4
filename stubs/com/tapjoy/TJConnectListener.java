// Stand-in for Tapjoy's SDK: hears whether connect succeeded.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
