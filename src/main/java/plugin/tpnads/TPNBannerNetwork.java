package plugin.tpnads;

/**
 * Implemented by ad networks that support banner ads.
 */
public interface TPNBannerNetwork {
    void setupBanner(String pAdUnitId, int pAdSize, int pScreenSize);

    void destroyBanner();

    void showBanner(String pPosition);

    void enableBanner();
}
