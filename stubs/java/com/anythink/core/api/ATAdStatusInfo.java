/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which no package registry serves: only the members
 * that TopOnCordova calls. See StandIn for how it behaves.
 */
package com.anythink.core.api;

public class ATAdStatusInfo {
    private final ATAdInfo mTopAdInfo;

    public ATAdStatusInfo(ATAdInfo topAdInfo) {
        mTopAdInfo = topAdInfo;
    }

    /** The info of the ad that would show next, or null when none is loaded. */
    public ATAdInfo getATTopAdInfo() {
        return mTopAdInfo;
    }
}
