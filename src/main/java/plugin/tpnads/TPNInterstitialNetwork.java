/*
 * Contract for interstitials: cache, ready check and show, each keyed by ad unit id.
 */
package plugin.tpnads;

public interface TPNInterstitialNetwork {
    void cacheInterstitial(String pAdUnitId);
    boolean hasInterstitialReady(String pAdUnitId);
    void showInterstitial(String pAdUnitId, String pPlacement);
}
