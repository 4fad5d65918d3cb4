package plugin.tpnads;

/**
 * Implemented by ad networks that support app-open ads.
 */
public interface TPNAppOpenNetwork {
    public void setupAppOpenAdUnitId(String adUnitID, boolean enabled);
    void enableAppOpen();
    void showAppOpen();
}
