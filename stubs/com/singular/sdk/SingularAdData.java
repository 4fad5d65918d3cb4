// Stand-in for Singular's ad revenue record: platform, currency and revenue, with the network, ad
// type, ad unit and placement set one by one.
package com.singular.sdk;

/**
 * Holds an ad revenue record only so that toString can put it in the stub's log line; no field is
 * validated or sent.
 */
public class SingularAdData {
    private final String adPlatform;
    private final String currency;
    private final double revenue;
    private String networkName;
    private String adType;
    private String adUnitId;
    private String adPlacementName;

    public SingularAdData(String adPlatform, String currency, double revenue) {
        this.adPlatform = adPlatform;
        this.currency = currency;
        this.revenue = revenue;
    }

    public SingularAdData withNetworkName(String name) {
        networkName = name;
        return this;
    }

    public SingularAdData withAdType(String type) {
        adType = type;
        return this;
    }

    public SingularAdData withAdUnitId(String id) {
        adUnitId = id;
        return this;
    }

    public SingularAdData withAdPlacementName(String name) {
        adPlacementName = name;
        return this;
    }

    @Override
    public String toString() {
        return "{adPlatform=" + adPlatform + ", currency=" + currency + ", revenue=" + revenue + ", networkName=" + networkName
                + ", adType=" + adType + ", adUnitId=" + adUnitId + ", adPlacementName=" + adPlacementName + "}";
    }
}
