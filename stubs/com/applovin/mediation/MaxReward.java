// Stand-in for the AppLovin MAX SDK's reward, as a rewarded ad grants it.
package com.applovin.mediation;

public class MaxReward {
}
