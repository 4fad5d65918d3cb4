package plugin.tpnads;

/**
 * Hears whether an ad loaded.
 */
public interface AdObjectLoadedListener {
    void onAdObjectLoaded(AdObject adObject);

    void onAdObjectFailedToLoad();
}
