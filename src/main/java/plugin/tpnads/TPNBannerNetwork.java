/*
 * Contract for banner ads: sized setup, display at a position, enable and destroy.
 */
package plugin.tpnads;

public interface TPNBannerNetwork {
    void setupBanner(String pAdUnitId, int pWidth, int pHeight);

    void destroyBanner();

    void showBanner(String pPosition);

    void enableBanner();
}
