/*
 * Caches one loaded ad per placement id until it is taken for display, and reports each load
 * outcome to an AvailabilityListener. load runs an AdObjectLoader on the AsyncTask executor; on
 * success the ad is stored before it is announced as available, so a listener reacting to true
 * finds it in the map. removeForShow hands the ad out and forgets it, so a placement must be
 * loaded again before its next show. Map access is synchronized on this instance because loads
 * start off the calling thread.
 */
package plugin.tpnads;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.HashMap;

public class AdObjectStorage {
    private final HashMap<String, AdObject> loadedAds = new HashMap<>();
    private final AvailabilityListener availabilityListener;

    public AdObjectStorage(AvailabilityListener availabilityListener) {
        this.availabilityListener = availabilityListener;
    }

    public synchronized void load(final Activity activity, final String placementId, final AdObjectLoader loader) {
        // Only an ad already stored blocks a new load; a load still in progress is not tracked.
        if (loadedAds.get(placementId) != null) {
            throw new RuntimeException("Trying to cache an Ad for placementId " + placementId + ", but already had one.");
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                loader.loadAd(activity, placementId, new AdObjectLoadedListener() {
                    @Override
                    public void onAdObjectLoaded(AdObject adObject) {
                        addAdObject(placementId, adObject);
                        availabilityListener.notifyAvailabilityChanged(placementId, true, null);
                    }

                    @Override
                    public void onAdObjectFailedToLoad() {
                        // Nothing is stored on failure, so load may be called again for this
                        // placement.
                        availabilityListener.notifyAvailabilityChanged(placementId, false, null);
                    }
                });
            }
        });
    }

    private synchronized void addAdObject(String placementId, AdObject adObject) {
        loadedAds.put(placementId, adObject);
    }

    public synchronized AdObject removeForShow(String placementId) {
        AdObject ad = loadedAds.remove(placementId);

        if (ad == null) {
            throw new RuntimeException("Trying to show an Ad for placementId " + placementId + ", but none was available.");
        }

        return ad;
    }
}
