/*
 * Contract an ad network implements to set up, enable and show app-open ads.
 */
package plugin.tpnads;

public interface TPNAppOpenNetwork {
    public void setupAppOpenAdUnitId(String adUnitID, boolean enableDisplayOnReturn);
    void enableAppOpen();
    void showAppOpen();
}
