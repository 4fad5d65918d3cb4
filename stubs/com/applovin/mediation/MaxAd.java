// Stand-in for the AppLovin MAX SDK's ad: what the stand-in ad server filled, for one ad unit.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String placement;

    public MaxAd(String adUnitId, MaxAdFormat format, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getPlacement() {
        return placement;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return adUnitId;
    }

    /** In US dollars, for one impression. */
    public double getRevenue() {
        return 0.0015;
    }

    @Override
    public String toString() {
        return "MaxAd{" + format.getLabel() + " " + adUnitId + " " + placement + "}";
    }
}
