/*
 * Stand-in for the Reyun tracking SDK, which no package registry serves: only the members that
 * TrackingIOCordova calls. With an app key from init, each event is written to the Android log
 * as one line with its values; without one, events are dropped.
 */
package com.reyun.tracking.sdk;

import android.content.Context;
import android.util.Log;

public class Tracking {
    private static final String TAG = "Tracking";
    private static String sAppKey;
    private static String sChannelId;

    public static void initWithKeyAndChannelId(Context context, InitParameters params) {
        sAppKey = params.appKey;
        sChannelId = params.channelId;
        log("init", context.getPackageName());
    }

    public static void setOrder(String orderId, String currencyType, float currencyAmount) {
        log("order", orderId, currencyType, currencyAmount);
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType, float currencyAmount) {
        log("payment", transactionId, paymentType, currencyType, currencyAmount);
    }

    public static void setRegisterWithAccountID(String accountId) {
        log("register", accountId);
    }

    private static void log(String event, Object... values) {
        if (sAppKey == null || sAppKey.isEmpty())
            return;
        StringBuilder line = new StringBuilder(event).append(" appKey=").append(sAppKey).append(" channel=").append(sChannelId);
        for (Object value : values)
            line.append(' ').append(value);
        Log.i(TAG, line.toString());
    }
}
