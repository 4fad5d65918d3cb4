/*
 * Contract for incentivized ads: cache by ad unit, then show with placement and user.
 */
package plugin.tpnads;

public interface TPNIncentivizedNetwork {
    void cacheIncentivized(String pAdUnitId);
    void showIncentivized(String pPlacement, String pUserId);
}
