/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which no package registry serves: only the members
 * that TopOnCordova calls. See StandIn for how it behaves.
 */
package com.anythink.core.api;

/** Ad info comes from the placement alone: no network answered, so there is no revenue. */
public class ATAdInfo {
    private final String mPlacementId;

    public ATAdInfo(String placementId) {
        mPlacementId = placementId;
    }

    public String getTopOnPlacementId() {
        return mPlacementId;
    }

    public int getNetworkFirmId() {
        return -1;
    }

    public String getNetworkPlacementId() {
        return "";
    }

    public String getCurrency() {
        return "USD";
    }

    public double getEcpm() {
        return 0;
    }

    public int getEcpmLevel() {
        return 0;
    }
}
