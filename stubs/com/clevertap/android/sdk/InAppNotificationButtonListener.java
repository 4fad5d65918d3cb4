// Stand-in for CleverTap: told when a button of an in-app message is clicked, with its key-value payload.
package com.clevertap.android.sdk;

import java.util.HashMap;

public interface InAppNotificationButtonListener {
    void onInAppButtonClick(HashMap<String, String> payload);
}
