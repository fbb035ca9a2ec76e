/*
 * Stand-in for the Reyun tracking SDK, which no package registry serves: only the members that
 * TrackingIOCordova uses.
 */
package com.reyun.tracking.sdk;

public class InitParameters {
    public String appKey;
    public String channelId;
}
