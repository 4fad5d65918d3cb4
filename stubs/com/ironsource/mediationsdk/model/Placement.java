// Stand-in for IronSource's mediation SDK: a rewarded-video placement and its reward.
package com.ironsource.mediationsdk.model;

/**
 * Holds a placement's name and reward, readable only through toString.
 */
public class Placement {
    private final String name;
    private final String rewardName;
    private final int rewardAmount;

    public Placement(String name, String rewardName, int rewardAmount) {
        this.name = name;
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    @Override
    public String toString() {
        return "placement name: " + name + ", reward name: " + rewardName + ", reward amount: " + rewardAmount;
    }
}
