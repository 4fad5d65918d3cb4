package plugin.tpnads;

import android.app.Activity;

/**
 * Loads one ad for a placement and reports the outcome to the listener.
 */
public interface AdObjectLoader {
    void loadAd(Activity activity, String placementId, AdObjectLoadedListener listener);
}
