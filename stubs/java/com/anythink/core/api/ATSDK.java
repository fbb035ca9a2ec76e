/*
 * Stand-in for the TopOn (AnyThink) ad SDK, which no package registry serves: only the members
 * that TopOnCordova calls. See StandIn for how it behaves.
 */
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public class ATSDK {
    private static final String TAG = "ATSDK";
    private static String sAppId;
    private static String sAppKey;

    public static void init(Context context, String appId, String appKey) {
        sAppId = appId;
        sAppKey = appKey;
        Log.i(TAG, "init app id " + appId);
    }

    static boolean isInitialized() {
        return sAppId != null && !sAppId.isEmpty() && sAppKey != null && !sAppKey.isEmpty();
    }

    public static void setNetworkLogDebug(boolean debug) {
        Log.i(TAG, "network log debug " + debug);
    }

    public static void integrationChecking(Context context) {
        Log.i(TAG, "integration checking: no ad networks in this stand-in");
    }

    public static void setChannel(String channel) {
        Log.i(TAG, "channel " + channel);
    }
}
